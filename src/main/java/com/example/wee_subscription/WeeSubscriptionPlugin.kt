/*
 * Connects the Dart side to Google Play Billing through the "wee_subscription" method channel.
 * Dart calls start a BillingDataSource or ask it to buy a product. Results come back through this
 * class's listener callbacks as outgoing channel calls, posted on the UI thread. An activity must
 * be attached before any init call, because construction dereferences it with !!.
 */
package com.example.wee_subscription

import com.android.billingclient.api.ProductDetails
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WeeSubscriptionPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    BillingDataSourceListener {
    private lateinit var methodChannel: MethodChannel
    /**
     * Stays null until the first init call and is created only once. Later init calls reuse it.
     */
    private var billingDataSource: BillingDataSource? = null
    private var activity: FlutterActivity? = null
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast fails if the host activity is not a FlutterActivity. The activity is handed to
        // BillingDataSource and used for runOnUiThread.
        activity = binding.activity as FlutterActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {

    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must open a channel with this same name.
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "wee_subscription")
        methodChannel.setMethodCallHandler(this)
    }
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initWithSubIds" -> {
                // The first call only constructs the source, with the argument list as
                // subscription ids and no one-time products, and then returns. loadData runs only
                // on later calls.
                if (billingDataSource == null) {
                    billingDataSource = BillingDataSource(activity!!,
                        call.arguments as List<String>,
                        emptyList(),
                        this
                    )
                    return
                }
                billingDataSource!!.loadData()
            }

            "buyProduct" -> {
                val productId = call.arguments as String
                // If no init call has happened yet, the safe call skips the purchase and no
                // buyResult is ever sent.
                billingDataSource?.buyProduct(productId, object :
                    BillingBuyListener {
                    // buyResult codes are 0 for not found, 1 for cancelled, 2 for success and 3
                    // for error.
                    override fun productNotFound() {
                        // Flutter channel calls must run on the platform main thread.
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod(
                                "buyResult",
                                mapOf("code" to 0)
                            )
                        }
                    }

                    override fun onBuyCancel() {
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod(
                                "buyResult",
                                mapOf("code" to 1)
                            )
                        }
                    }

                    override fun onBuySuccess(product: ProductDetails) {
                        // Reads the first pricing phase of the first offer. first() throws on an
                        // empty list, and a null anywhere in the chain falls back to "" or 0.
                        val currencyCode = product.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.priceCurrencyCode ?: ""
                        val priceMicro = product.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.priceAmountMicros ?: 0L
                        // Converts micros to whole currency units, e.g. 4990000 becomes 4.99.
                        val usdPrice = priceMicro.toDouble() / 1000000
                        // For example, 4.99 × 0.63 = 3.1437 before roundDecimal is applied with 5.
                        val priceToAdjust = roundDecimal(usdPrice * 0.63, 5)
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod(
                                "buyResult",
                                mapOf(
                                    "code" to 2,
                                    "data" to hashMapOf("af_revenue" to priceToAdjust, "af_content_id" to product.productId, "af_currency" to currencyCode)
                                )
                            )
                        }
                    }

                    override fun onBuyError() {
                        activity?.runOnUiThread {
                            methodChannel.invokeMethod(
                                "buyResult",
                                mapOf("code" to 3)
                            )
                        }
                    }

                })
            }

            "initSubProIds" -> {
                // Both keys are required, and !! throws if either is missing.
                val prod = call.argument<List<String>>("prod")!!
                val sub = call.argument<List<String>>("sub")!!
                // Subscriptions go first and one-time products second. This follows the same
                // construct-once-then-reload rule as initWithSubIds.
                if (billingDataSource == null) {
                    billingDataSource = BillingDataSource(activity!!,
                        sub,
                        prod,
                        this
                    )
                    return
                }
                billingDataSource!!.loadData()
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Called by BillingDataSource after it queries products. It builds a map from product id to
     * formatted price text.
     */
    override fun onSubQueried(
        success: Boolean,
        subs: List<ProductDetails>,
        prod: List<ProductDetails>
    ) {
        val data = HashMap<String, String>()
        subs.forEach {
            var usdPrice = ""
            // Only the first offer is scanned. If several phases are INFINITE_RECURRING, the last
            // one wins. A phase list of [trial, 4.99 recurring] yields the 4.99 text, and no
            // recurring phase leaves "".
            it.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.forEach { pricingPhase ->
                if (pricingPhase.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                    usdPrice = pricingPhase.formattedPrice
                }
            }
            data[it.productId] = usdPrice
        }

        // Uses the same map as subscriptions, so a matching id overwrites the subscription's
        // entry.
        prod.forEach {
            val usdPrice = it.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            data[it.productId] = usdPrice
        }

        activity?.runOnUiThread {
            // Sent whatever the value of success, along with whatever lists were delivered.
            methodChannel.invokeMethod("initSubProIds", hashMapOf("success" to success, "data" to data))
        }
    }
}
