/*
 * Carries a paid-ad event's source, amount and currency, turned into the map sent under
 * "paidData".
 */
package com.talriren.flutter.collapsible_banner.collapsible_banner

class CollapPaidData(val adSource: String, val amount: Double, val currencyCode: String) {
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "ad_source" to adSource,
            "amount" to amount,
            "currency" to currencyCode
        )
    }
}
