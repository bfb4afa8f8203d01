package com.b.a;

import java.util.List;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here: the answer to a restore (b_2.a_2.a(listener)): the features
 * bought before, none if nothing was.
 */
public interface d_2 {
    void onRestoreSucceed(List<k> features);

    void onRestoreFailed(j reason);
}
