package com.b.a;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here: hears an offer made without a code (b_2.a_2.a(e)).
 */
public interface e {
    void onRedeemAutomaticOffer(m offer);
}
