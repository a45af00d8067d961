/*
 * Callback contract through which a purchase service reports pro state and its price text.
 */
package com.bribevel.sketches

interface PriceListener {
    fun onUpdate(pro: Boolean, price: String)
}
