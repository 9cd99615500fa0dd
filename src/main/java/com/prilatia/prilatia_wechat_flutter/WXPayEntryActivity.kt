/*
 * Receives WeChat payment callbacks. onCreate creates an IWXAPI with the configured app id and
 * passes it the launching intent, which delivers the reply to onResp. Pay replies are posted on
 * the wxPayEvent channel, and the activity then finishes.
 */
package com.prilatia.prilatia_wechat_flutter

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import eventbus.EventBus
import config.AppConfig

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, AppConfig.instance.appId())
        api?.handleIntent(intent, this)
    }


    override fun onReq(baseReq: BaseReq) {

    }

    override fun onResp(baseResp: BaseResp) {
        // Only a pay reply reaches wxPayEvent. Other response types are dropped without notice.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.with("wxPayEvent").post(baseResp)
        }
        // Runs for every response type, pay or not.
        finish()
    }
}
