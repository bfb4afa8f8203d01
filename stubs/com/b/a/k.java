package com.b.a;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here: a feature an offer unlocks: b() its reference, a() its value.
 */
public class k {
    private final String myReference;
    private final String myValue;

    k(String reference, String value) {
        myReference = reference;
        myValue = value;
    }

    public String a() {
        return myValue;
    }

    public String b() {
        return myReference;
    }
}
