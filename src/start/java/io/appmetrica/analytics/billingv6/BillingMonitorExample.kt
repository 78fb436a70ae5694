/*
 * Runs one billing check of BillingLibraryMonitor under Robolectric with in-memory collaborators.
 * check builds a manager over a local map, a storage that reads that map and saves nothing, a
 * main-thread runner and a single worker thread. It then starts the monitor with a config change
 * and pumps the main looper for about a second before shutting the worker down.
 * BillingMonitorStart runs the check on the application context and prints each product passed to
 * the sender, or that nothing was sent.
 */
package io.appmetrica.analytics.billingv6

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.appmetrica.analytics.billinginterface.internal.BillingInfo
import io.appmetrica.analytics.billinginterface.internal.ProductInfo
import io.appmetrica.analytics.billinginterface.internal.config.BillingConfig
import io.appmetrica.analytics.billinginterface.internal.storage.BillingInfoManager
import io.appmetrica.analytics.billinginterface.internal.storage.BillingInfoStorage
import io.appmetrica.analytics.billingv6.internal.BillingLibraryMonitor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/**
 * Does the part of the monitor's caller, the analytics core: hands in the executors, the storage,
 * the manager, an update policy (what is not known yet) and a sender, then starts a billing check.
 */
object BillingMonitorExample {
    fun check(context: Context, sent: (List<ProductInfo>) -> Unit) {
        // Shared by the manager and the storage: update fills it and both read from it, so a sku
        // counts as known once update has put it here.
        val known = HashMap<String, BillingInfo>()
        val manager = object : BillingInfoManager {
            override fun update(history: Map<String, BillingInfo>) = known.putAll(history)
            override fun get(sku: String) = known[sku]
            override fun markFirstInappCheckOccurred() {}
            override fun isFirstInappCheckOccurred() = true
        }
        val storage = object : BillingInfoStorage {
            override fun saveInfo(billingInfos: List<BillingInfo>, firstInappCheckOccurred: Boolean) {}
            override fun getBillingInfo() = known.values.toList()
            override fun isFirstInappCheckOccurred() = true
        }
        val main = Handler(Looper.getMainLooper())
        val worker = Executors.newSingleThreadExecutor()
        // The last lambda returns only the history entries whose sku is not yet in known.
        val monitor = BillingLibraryMonitor(context, { main.post(it) }, worker, storage, { sent(it) }, manager,
            { _, history, _ -> history.filterKeys { manager.get(it) == null } })
        monitor.onBillingConfigChanged(BillingConfig(60, 3600))
        // Gives the posted main-thread work about a second to run, in 100 rounds of idling plus 10
        // ms. Whatever the sender receives in that time is the whole result.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Lets the worker thread end once its queued tasks are done; the call does not wait for
        // them.
        worker.shutdown()
    }
}

/** The example's command: a billing check while nothing is paid. */
@RunWith(RobolectricTestRunner::class)
class BillingMonitorStart {
    @Test
    fun run() {
        var sends = 0
        BillingMonitorExample.check(RuntimeEnvironment.getApplication()) { infos ->
            sends++
            infos.forEach { println("sent ${it.type} ${it.sku} ${it.priceMicros} ${it.priceCurrency} ${it.purchaseToken}") }
        }
        // sends counts calls to the sender, so this line shows up only when the sender was never
        // called, not when it was called with an empty list.
        if (sends == 0) println("nothing sent")
    }
}
