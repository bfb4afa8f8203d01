package com.b.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the unlock/billing SDK (promo codes, offers, restoring what was bought), which can't be had here. The SDK, called by short names: a(Activity) starts its
 * session with the activity (and looks for an automatic offer), b(Activity) stops it, c(Activity) ends it (the
 * unlock listeners go with it), a(Activity, Intent) looks in an intent for a promo link: a data URI with a "code"
 * query parameter. a_2 is the unlock part: redeem a code, restore what was bought, and the listeners for automatic
 * offers (e) and promo links (f). Every answer comes later on the main thread.
 * <p>
 * The service answers unpaid: no automatic offer, nothing to restore, every code refused. Only a test makes it
 * answer otherwise: ourStore is package-private and has no setter; a test-only class in this package under
 * src/test puts its own Store there.
 */
public class b_2 {
    /**
     * What the service answers.
     */
    static Store ourStore = new Store();

    private static final Handler ourHandler = new Handler(Looper.getMainLooper());
    private static Activity ourActivity;

    public static void a(Activity activity) {
        ourActivity = activity;
        final m offer = ourStore.automaticOffer();
        if (offer == null) return;
        ourHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ourActivity != null && a_2.ourUnlockListener != null) a_2.ourUnlockListener.onRedeemAutomaticOffer(offer);
            }
        });
    }

    public static void b(Activity activity) {
        if (ourActivity == activity) ourActivity = null;
    }

    public static void c(Activity activity) {
        b(activity);
        a_2.ourUnlockListener = null;
        a_2.ourUrlListener = null;
    }

    public static void a(Activity activity, Intent intent) {
        Uri data = intent.getData();
        final String code = data == null || data.isOpaque() ? null : data.getQueryParameter("code");
        if (code == null) return;
        final m offer = ourStore.redeem(code);
        ourHandler.post(new Runnable() {
            @Override
            public void run() {
                f listener = a_2.ourUrlListener;
                if (ourActivity == null || listener == null) return;
                listener.onURLWithCodeFound(code);
                if (offer != null) listener.onURLCodeSuccess(code, offer);
                else listener.onURLCodeFailed(code, j.INVALID_CODE, new g("Unknown code"));
            }
        });
    }

    /**
     * The unlock part.
     */
    public static class a_2 {
        static e ourUnlockListener;
        static f ourUrlListener;

        /**
         * Redeems a code.
         */
        public static void a(final String code, final c_2 listener) {
            final m offer = ourStore.redeem(code);
            ourHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (offer != null) listener.onRedeemCodeSuccess(code, offer);
                    else listener.onRedeemCodeFailed(code, j.INVALID_CODE, new g("Unknown code"));
                }
            });
        }

        /**
         * Restores the features bought before.
         */
        public static void a(final d_2 listener) {
            final List<k> features = ourStore.restore();
            ourHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRestoreSucceed(features);
                }
            });
        }

        public static void a(e listener) {
            ourUnlockListener = listener;
        }

        public static void a(f listener) {
            ourUrlListener = listener;
        }
    }

    /**
     * The service's answers: unpaid.
     */
    static class Store {
        /**
         * The offer a code unlocks; null: refused.
         */
        m redeem(String code) {
            return null;
        }

        /**
         * The features bought before.
         */
        List<k> restore() {
            return new ArrayList<k>();
        }

        /**
         * The offer made to this user without a code; null: none.
         */
        m automaticOffer() {
            return null;
        }
    }
}
