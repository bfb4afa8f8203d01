package com.b.a;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-only hook: makes the unlock stand-in (b_2) answer paid until unpaid(): every code unlocks the feature
 * "UNLIMITED", a restore finds it, an automatic offer grants it (with a reward message). It lives in the
 * stand-in's package because only this package can replace the stand-in's answer.
 */
public final class PaidUnlock extends b_2.Store {
    public static final String REWARD_MESSAGE = "Thanks for testing";

    public static void paid() {
        b_2.ourStore = new PaidUnlock();
    }

    public static void unpaid() {
        b_2.ourStore = new b_2.Store();
    }

    @Override
    m redeem(String code) {
        return offer();
    }

    @Override
    List<k> restore() {
        return offer().c();
    }

    @Override
    m automaticOffer() {
        return offer();
    }

    private static m offer() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("reward_message", REWARD_MESSAGE);
        return new m(parameters, Collections.singletonList(new k("UNLIMITED", "1")));
    }
}
