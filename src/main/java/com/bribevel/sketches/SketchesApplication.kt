/*
 * Application.onCreate runs before any activity is created, so the secret is in place by the time
 * a purchase can start.
 */
package com.bribevel.sketches

import android.app.Application
import com.example.alipaylibrary.AlipayHelper

/**
 * Gives the Alipay library the merchant's secret, which it needs before any payment.
 */
class SketchesApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AlipayHelper.setSecret(getString(R.string.alipay_secret))
    }
}
