package com.b.a;

import java.util.List;
import java.util.Map;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here: an offer: b() its extra parameters (such as a reward message),
 * c() the features it unlocks.
 */
public class m {
    private final Map<String, Object> myParameters;
    private final List<k> myFeatures;

    m(Map<String, Object> parameters, List<k> features) {
        myParameters = parameters;
        myFeatures = features;
    }

    public Map<String, Object> b() {
        return myParameters;
    }

    public List<k> c() {
        return myFeatures;
    }
}
