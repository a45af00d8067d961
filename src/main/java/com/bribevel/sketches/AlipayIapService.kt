/*
 * Connects the purchase plugin to the Alipay helper. purchasePro starts a payment on the activity
 * last passed to setActivity, and the helper answers through the PayCallback methods. Only
 * onSuccess writes the pro flag to the "iap" preferences. Cancel and error report not-pro without
 * touching the flag, and restorePurchases reads the stored flag. Every outcome goes to all
 * registered listeners, together with the fixed price text.
 */
package com.bribevel.sketches

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.example.alipaylibrary.AlipayHelper
import com.example.alipaylibrary.PayCallback
import com.example.alipaylibrary.PayParams

/**
 * Sells "pro" through Alipay (this build's flavor is "china"). Pro is owned only once Alipay
 * answers success; that is kept in the app's preferences.
 */
class AlipayIapService(private val context: Context) : IapPlugin.IapService, PayCallback {

    companion object {
        const val PRICE = "¥12.00"
        private const val AMOUNT = 12.0
        private const val SUBJECT = "Sketches Pro"
        private const val BODY = "Unlocks the pro features of Sketches"
        private const val PRO_KEY = "pro"
    }

    private val listeners = mutableListOf<PriceListener>()
    private var activity: FragmentActivity? = null
    private val preferences get() = context.getSharedPreferences("iap", Context.MODE_PRIVATE)

    override suspend fun restorePurchases() {
        notifyListeners(preferences.getBoolean(PRO_KEY, false))
    }

    override fun addListener(listener: PriceListener) {
        listeners.add(listener)
    }

    override fun purchasePro() {
        // When no activity is set, for example after onDestroy, this does nothing and no listener
        // hears back for that request.
        activity?.let { AlipayHelper.pay(it, SUBJECT, AMOUNT, BODY, this) }
    }

    override fun setActivity(activity: FragmentActivity) {
        this.activity = activity
    }

    override fun onDestroy() {
        activity = null
        AlipayHelper.releaseHandler()
    }

    override fun onPrepare(params: PayParams) {}

    override fun onProcessing(params: PayParams) {}

    override fun onCancel(params: PayParams) = notifyListeners(false)

    override fun onError(code: Int, params: PayParams) = notifyListeners(false)

    override fun onSuccess(params: PayParams) {
        // The flag is stored before the listeners are told, so a later restorePurchases reads
        // true.
        preferences.edit().putBoolean(PRO_KEY, true).apply()
        notifyListeners(true)
    }

    private fun notifyListeners(pro: Boolean) {
        listeners.forEach { it.onUpdate(pro, PRICE) }
    }
}
