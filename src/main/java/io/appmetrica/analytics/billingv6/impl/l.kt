/*
 * Runs as a SafeRunnable after a purchase-history query and turns every product of every returned
 * record into a BillingInfo keyed by product id. A later record with the same product id replaces
 * an earlier one. The update policy in a.c then picks the entries to update. If it picks none, t.a
 * gets both maps at once; otherwise a listener is queued in a.e.c and o is posted to
 * a.c.uiExecutor with those ids. Whatever the response, a.e.a(a) runs at the end.
 */
package io.appmetrica.analytics.billingv6.impl

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import io.appmetrica.analytics.billinginterface.internal.BillingInfo
import io.appmetrica.analytics.billinginterface.internal.ProductType
import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable

class l(
    @JvmField val a: p,
    @JvmField val b: BillingResult,
    @JvmField val c: List<PurchaseHistoryRecord>?,
) : SafeRunnable() {

    override fun runSafety() {
        // A non-OK response or a null list skips all processing and goes straight to the final
        // a.e.a(a) call.
        if (b.responseCode == BillingClient.BillingResponseCode.OK && c != null) {
            val newBillingInfo = linkedMapOf<String, BillingInfo>()
            for (purchaseHistoryRecord in c) {
                for (productId in purchaseHistoryRecord.products) {
                    val newInfo = BillingInfo(
                        when (a.d) {
                            BillingClient.ProductType.INAPP -> ProductType.INAPP
                            BillingClient.ProductType.SUBS -> ProductType.SUBS
                            else -> ProductType.UNKNOWN
                        },
                        productId,
                        purchaseHistoryRecord.purchaseToken,
                        purchaseHistoryRecord.purchaseTime,
                        0L,
                    )
                    newBillingInfo[newInfo.productId] = newInfo
                }
            }

            val billingInfoToUpdate = a.c.updatePolicy.getBillingInfoToUpdate(
                a.a,
                newBillingInfo,
                a.c.billingInfoManager,
            )

            if (billingInfoToUpdate.isEmpty()) {
                t.a(
                    newBillingInfo,
                    billingInfoToUpdate,
                    a.d,
                    a.c.billingInfoManager,
                )
            } else {
                val callbackStorage = m(newBillingInfo, billingInfoToUpdate, a)

                val productIds = billingInfoToUpdate.keys.toList()
                val pendingTasks = a.e
                val productDetailsListener = k(
                    a.d,
                    a.b,
                    a.c,
                    callbackStorage,
                    c,
                    pendingTasks,
                )
                // The listener is added to a.e.c before o is posted, so it is already held there
                // when o runs on the UI executor.
                pendingTasks.c.add(productDetailsListener)

                a.c.uiExecutor.execute(
                    o(
                        a,
                        productIds,
                        productDetailsListener,
                    )
                )
            }
        }

        a.e.a(a)
    }
}
