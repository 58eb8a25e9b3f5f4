// Stand-in for the carrier (China Mobile) billing SDK: it charges a chapter to the phone bill and
// reports the outcome to the OrderRequest (onBillingResult), which then fetches a paid chapter. No
// carrier billing is reachable here, so every order ends unpaid and not cancelled, reported on the
// main thread: the order's listener gets onFailure(false) and the server is never asked.
package com.cydavel.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydavel.ccreading.reader.data.OrderRequest;

public class BillingManager {

    public static void orderChapter(Context context, BillingRequest request, OrderRequest order) {
        unpaid(order);
    }

    public static void orderVipChapter(Context context, BillingRequest request, OrderRequest order) {
        unpaid(order);
    }

    private static void unpaid(final OrderRequest order) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                order.onBillingResult(false, false);
            }
        });
    }
}
