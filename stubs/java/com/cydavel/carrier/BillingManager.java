// Stand-in for the carrier (China Mobile) SDK's number lookup: it asks the carrier for this
// phone's own number. No carrier service is reachable here, so every lookup answers that it has
// no number, through the callback's onError (on the main thread).
package com.cydavel.carrier;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BillingManager {
    /** The result code of every lookup: the carrier gave no number. */
    public static final int RESULT_NO_NUMBER = -1;

    public static void requestPhoneNumber(Activity activity, final CarrierCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(RESULT_NO_NUMBER);
            }
        });
    }

    public static void fetchPhoneNumber(Activity activity, CarrierCallback callback) {
        requestPhoneNumber(activity, callback);
    }

    public static void start(Activity activity, CarrierCallback callback) {
        requestPhoneNumber(activity, callback);
    }
}
