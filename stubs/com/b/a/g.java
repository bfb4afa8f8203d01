package com.b.a;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here: what the service says about a refused code.
 */
public class g {
    private final String myMessage;

    g(String message) {
        myMessage = message;
    }

    @Override
    public String toString() {
        return myMessage;
    }
}
