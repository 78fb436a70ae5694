// Stand-in for AppsFlyer's ad-revenue SDK (com.appsflyer.adrevenue), which is not served: it records
// each revenue event it is given in the log (tag AppsFlyerAdRevenue).
package com.appsflyer.adrevenue

import android.app.Application
import android.util.Log
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork
import java.util.Currency

class AppsFlyerAdRevenue private constructor(val application: Application) {
    class Builder(private val application: Application) {
        fun build() = AppsFlyerAdRevenue(application)
    }

    companion object {
        private var instance: AppsFlyerAdRevenue? = null

        @JvmStatic
        fun initialize(adRevenue: AppsFlyerAdRevenue) {
            instance = adRevenue
        }

        @JvmStatic
        fun logAdRevenue(monetizationNetwork: String?, mediationNetwork: MediationNetwork, currency: Currency,
                         revenue: Double?, nonMandatory: Map<String, String>?) {
            if (instance == null) {
                Log.e("AppsFlyerAdRevenue", "not initialized: event dropped")
                return
            }
            // Only writes the event to the log; the real SDK sends it to AppsFlyer.
            Log.i("AppsFlyerAdRevenue", "revenue network=$monetizationNetwork mediation=$mediationNetwork " +
                "currency=${currency.currencyCode} revenue=$revenue extra=$nonMandatory")
        }
    }
}
