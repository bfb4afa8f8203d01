package com.b.a;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here: why a code or a restore failed.
 */
public enum j {
    /**
     * The service knows no such code.
     */
    INVALID_CODE
}
