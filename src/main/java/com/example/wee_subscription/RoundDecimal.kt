package com.example.wee_subscription

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounds half up to the given number of decimal places: 4.99 * 0.63 gives 3.1437.
 */
fun roundDecimal(value: Double, places: Int): Double =
    BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toDouble()
