/*
 * Immutable pair of a product id and its price text.
 */
package com.example.wee_subscription

data class ProductDetailData (val id: String, val price: String)
