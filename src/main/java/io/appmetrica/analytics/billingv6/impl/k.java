/*
 * Billing-library listener for one product details query, holding the product type, client,
 * utilities, completion callback, requested products and query holder that the follow-up step
 * reads. The response is not handled on the calling thread but moved to the worker executor from
 * UtilsProvider, where h does the work.
 */
package io.appmetrica.analytics.billingv6.impl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;

import io.appmetrica.analytics.billinginterface.internal.library.UtilsProvider;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class k implements ProductDetailsResponseListener {

    public final String a;
    public final BillingClient b;
    public final UtilsProvider c;
    public final Function0 d;
    public final List e;
    public final g f;

    public k(String productType, BillingClient billingClient, UtilsProvider utilsProvider,
             m callback, List products, g queryHolder) {
        this.a = productType;
        this.b = billingClient;
        this.c = utilsProvider;
        this.d = callback;
        this.e = products;
        this.f = queryHolder;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, List productDetails) {
        // h checks the response code and the list there, and always finishes by calling
        // f.a(this).
        c.getWorkerExecutor().execute(new h(this, billingResult, productDetails));
    }
}
