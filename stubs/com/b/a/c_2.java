package com.b.a;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here: the answer to a redeemed code (b_2.a_2.a(code, listener)).
 */
public interface c_2 {
    void onRedeemCodeSuccess(String code, m offer);

    void onRedeemCodeFailed(String code, j reason, g error);
}
