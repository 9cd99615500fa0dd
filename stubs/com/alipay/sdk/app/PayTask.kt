// Stand-in for the Alipay SDK's PayTask (the SDK is not served here, and a payment service is not
// rebuilt): payV2 makes no payment and answers unpaid, unless a test has set the next answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity?) {
    companion object {
        /** The answer of the next payV2 call, then cleared; only a test sets it. */
        @Volatile
        var nextResult: Map<String, String>? = null
    }

    fun payV2(orderInfo: String?, showLoading: Boolean): MutableMap<String, String> {
        // Both arguments are ignored, unlike the SDK, which pays with orderInfo.
        val result = nextResult ?: mapOf("resultStatus" to "4000", "memo" to "支付宝不可用", "result" to "")
        nextResult = null
        return result.toMutableMap()
    }
}
