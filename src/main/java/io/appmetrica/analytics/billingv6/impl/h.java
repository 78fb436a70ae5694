/*
 * Worker-thread step of a product details response handed over by k. When the response is OK and
 * the list has entries, it builds an r from the listener's utilities, callback, products and query
 * holder plus the returned details. It adds that r to f.c and then posts a j on the UI executor.
 */
package io.appmetrica.analytics.billingv6.impl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable;

import java.util.List;

public final class h extends SafeRunnable {
    public final k a;
    public final BillingResult b;
    public final List c;

    public h(
            k listener, BillingResult billingResult, List productDetails) {
        this.a = listener;
        this.b = billingResult;
        this.c = productDetails;
    }

    @Override
    public final void runSafety() {
        k productDetailsListener = this.a;
        BillingResult billingResult = this.b;
        List productDetails = this.c;

        // The response code is checked first, so a non-OK response never reads productDetails; an
        // OK response with zero products builds nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetails.isEmpty()) {

            r query = new r(
                    productDetailsListener.c,
                    productDetailsListener.d,
                    productDetailsListener.e,
                    productDetails,
                    productDetailsListener.f);

            productDetailsListener.f.c.add(query);

            productDetailsListener.c.getUiExecutor().execute(
                    new j(productDetailsListener, query));
        }

        productDetailsListener.f.a(productDetailsListener);
    }
}
