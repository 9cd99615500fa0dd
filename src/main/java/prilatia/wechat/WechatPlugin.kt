/*
 * Bridges a Flutter method channel to the WeChat SDK for registration, login and payment, to the
 * Alipay SDK for payment, and to a package-manager check for whether WeChat is installed.
 * onAttachedToEngine must run first, because it creates the channel and stores the application
 * context that registration and the install check need. Register creates the shared wxApi once.
 * Login and WeChat pay require wxApi, then answer the Dart side from an observer that listens on
 * an EventBus key. Alipay runs its blocking pay call in a coroutine and maps the returned status
 * map to a result.
 */
package prilatia.wechat

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.lifecycle.Observer
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import config.AppConfig
import eventbus.EventBus
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WechatPlugin: FlutterPlugin, MethodCallHandler, ActivityAware
{
    // This is lateinit and set in onAttachedToEngine, and onDetachedFromEngine relies on it
    // already being set.
    private lateinit var channel : MethodChannel

    // Only the Alipay branch reads this, and it is null between a detach and the next attach or
    // reattach.
    private var activity: Activity? = null

    private var context:Context? = null
    // Register creates this once and it is kept afterwards, while Login and wxPay check it for
    // null and answer early when it is missing.
    private var wxApi: IWXAPI?=null
    // The result is false when context is not yet set, when the lookup throws
    // NameNotFoundException, or when the package exists but is disabled, so only an installed and
    // enabled package gives true.
    fun isWechatInstalled(): Boolean {
        return context?.packageManager?.let {
            try {
                val applicationInfo = it.getApplicationInfo("com.tencent.mm", 0)
                applicationInfo != null && applicationInfo.enabled
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        } ?: false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        Log.d("MyFlutterPlugin", "onAttachedToActivity: Activity attached -> ${activity?.localClassName}")

    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "prilatia_wechat_flutter")
        channel.setMethodCallHandler(this)

        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromActivity() {
        Log.d("MyFlutterPlugin", "onDetachedFromActivity: Activity detached")
        activity = null

    }

    override fun onDetachedFromActivityForConfigChanges() {
        Log.d("MyFlutterPlugin", "onDetachedFromActivityForConfigChanges: Activity detached due to config change")
        activity = null

    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Only the handler is cleared here, so context and wxApi stay set.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Results mix booleans, numbers and strings across branches, so the Dart side must check
        // each value's type.
        if (call.method == WechatMethod.Register.methodName()) {
            // A second Register call returns true without reading its arguments, so a different
            // appId passed later is ignored.
            val isRegistered = if(wxApi !=null) {
                true
            } else {
                val appId = call.arguments<Map<String, Any>>()?.get("appId") as? String

                if (appId.isNullOrEmpty()) {
                    // The answer is a message string rather than false, and wxApi stays null so a
                    // later Register can retry.
                    result.success("AppId不能为空")
                    return
                }

                wxApi = WXAPIFactory.createWXAPI(context, appId, true)
                wxApi?.registerApp(appId)
                AppConfig.instance.setAppId(appId)
                true
            }
            result.success(isRegistered)
        } else if(call.method == WechatMethod.Login.methodName()) {

            // Login codes are 0 when not installed, -3 when not registered or on other errors, -2
            // on cancel, -1 on an OK reply that is not SendAuth.Resp, and otherwise the auth code
            // string, which is empty when the code is null.
            if(!isWechatInstalled()) {
                result.success(0)
                return
            }
            if(wxApi == null) {
                // Before Register no request can be sent, so no reply would ever arrive.
                result.success(-3)
                return
            }
            val req =  SendAuth.Req();
            req.scope = "snsapi_userinfo";
            wxApi?.sendReq(req)
            val observer = object : Observer<BaseResp> {
                override fun onChanged(t: BaseResp) {
                    // The observer removes itself on the first delivery, so each Login call
                    // answers once.
                    EventBus.with("wxLoginEvent").removeObserver(this)
                    if (t.errCode == BaseResp.ErrCode.ERR_OK) {
                        if(t is SendAuth.Resp) {
                            result.success(t.code?:"")
                        } else {
                            result.success(-1)

                        }

                    } else if (t.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {

                        result.success(-2)
                    } else {
                        result.success(-3)
                    }
                }
            }
            EventBus.with("wxLoginEvent").observeForever(observer)

        } else if(call.method == WechatMethod.wxPay.methodName()) {
            if(!isWechatInstalled()) {
                result.success(0)
                return
            }

            if(wxApi == null) {
               result.success("微信支付未初始化");
                return
            }

            // Missing keys or a null map leave the matching PayReq fields null, and the as? casts
            // also give null for non-string values such as a numeric timeStamp.
            val args = call.arguments<Map<String, Any>?>()

            Log.d("wxPay","args:$args")

            val req  = PayReq()
            req.appId = args?.get("appId") as? String
            req.partnerId = args?.get("mchid") as? String
            req.prepayId = args?.get("prepayId") as? String
            req.packageValue = "Sign=WXPay"
            // This value is read under the key nonceStar, so the Dart side must send that exact
            // key.
            req.nonceStr = args?.get("nonceStar") as? String
            req.timeStamp = args?.get("timeStamp") as? String
            req.sign = args?.get("paySign") as? String
            Log.d("wxPay","sendReq")
            val observer = object : Observer<BaseResp> {
                override fun onChanged(t: BaseResp) {
                    EventBus.with("wxPayEvent").removeObserver(this)
                    if (t.errCode == BaseResp.ErrCode.ERR_OK) {
                        // Success returns 100, the same value the Alipay branch uses for success.
                        result.success(100)
                    } else if (t.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        result.success("用户取消")
                    } else {
                        result.success(t.errStr ?:"支付失败")
                    }
                }
            }
            // The observer is registered before sendReq, so a reply delivered right after the send
            // still finds it.
            EventBus.with("wxPayEvent").observeForever(observer)
            wxApi?.sendReq(req)

        }
        else if(call.method == WechatMethod.alipay.methodName()) {
            MainScope().launch {
                // PayTask.payV2 blocks, so it runs on the IO dispatcher
                withContext(Dispatchers.IO) {
                    // Here the arguments are a single string passed straight to payV2, unlike the
                    // map used by WeChat pay.
                    val args = call.arguments<String?>()
                    Log.d("alipay","args:$args")
                    // This uses whichever activity was last attached.
                    val alipay = PayTask(activity)
                    Log.d("alipay","payV2:${activity?.localClassName}")
                    val payResult:MutableMap<String,String>  = alipay.payV2(args,true)
                    Log.d("alipay","payResult:$payResult")
                    val memo = payResult["memo"]
                    // Statuses 9000 and 8000 both give 100 and 6001 gives a cancel message, while
                    // any other or missing status returns memo, or a fixed failure text when memo
                    // is absent.
                    when(payResult["resultStatus"]) {
                        "9000"   -> result.success(100);
                        "8000"   -> result.success(100);
                        "6001"   -> result.success("支付取消");
                        else   -> result.success(memo ?:"支付失败");
                    }
                }
            }
        } else if(call.method == WechatMethod.IsInstalled.methodName()) {

            // This is the same check that runs before Login and wxPay, returned here as a boolean.
            result.success(isWechatInstalled())

        }else {
            result.notImplemented()
        }
    }



    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // This restores the activity that onDetachedFromActivityForConfigChanges cleared.
        activity = binding.activity
        Log.d("MyFlutterPlugin", "onReattachedToActivityForConfigChanges: Activity reattached -> ${activity?.localClassName}")
    }
}
