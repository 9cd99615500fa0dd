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

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, AppConfig.instance.appId())
        api?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
    }

    override fun onResp(baseResp: BaseResp) {
        // A pay reply posts to wxLoginEvent but keeps the activity open. A mini-program reply is
        // ignored and also stays open. Any other type posts, then finishes.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.with("wxLoginEvent").post(baseResp)
        } else if (baseResp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {

        } else {
            EventBus.with("wxLoginEvent").post(baseResp)
            finish()
        }
    }
}
