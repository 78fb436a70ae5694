/*
 * Runs after the billing client reports a setup result. On an OK code it starts one purchase query
 * per type, "inapp" and then "subs", and otherwise does nothing. Each query is a p built from the
 * session's fields; it is added to billingSession.d.c before a c task for it is posted on the UI
 * executor.
 */
package io.appmetrica.analytics.billingv6.impl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable;

import kotlin.collections.CollectionsKt;

public final class a extends SafeRunnable {
    public final d a;
    public final BillingResult b;

    public a(d session, BillingResult billingResult) {
        this.a = session;
        this.b = billingResult;
    }

    @Override
    public final void runSafety() {
        d billingSession = this.a;
        BillingResult billingResult = this.b;

        // Any other response code leaves no query registered or scheduled.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // Query both in-app and subscription purchases
            for (String type : CollectionsKt.listOf(
                    new String[]{"inapp", "subs"})) {

                p query = new p(
                        billingSession.a,
                        billingSession.b,
                        billingSession.c,
                        type,
                        billingSession.d);

                billingSession.d.c.add(query);

                billingSession.c.getUiExecutor().execute(new c(billingSession, type, query));
            }
        }
    }
}
