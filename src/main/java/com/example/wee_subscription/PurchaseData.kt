/*
 * Immutable record of a purchase's id, package name and token.
 */
package com.example.wee_subscription

data class PurchaseData(val id: String, val packageName: String, val token: String)
