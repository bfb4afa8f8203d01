package com.b.a;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here: hears the promo links found in intents (b_2.a_2.a(f)): the
 * code found, then what it unlocked or why it didn't.
 */
public interface f {
    void onURLWithCodeFound(String code);

    void onURLCodeFailed(String code, j reason, g error);

    void onURLCodeSuccess(String code, m offer);
}
