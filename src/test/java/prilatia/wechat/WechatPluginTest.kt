/*
 * Tests each plugin method through the channel, with Robolectric playing the package manager and
 * the WeChat SDK's message sending. A new plugin is attached before every test. send records the
 * answer in a Reply, installWechat makes WeChat look present, and deliver hands a WeChat response
 * to the app's entry activities, whose creation answers the open Login or wxPay call. Alipay
 * outcomes are set through PayTask.nextResult.
 */
package prilatia.wechat

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import com.alipay.sdk.app.PayTask
import com.prilatia.prilatia_wechat_flutter.WXEntryActivity
import com.prilatia.prilatia_wechat_flutter.WXPayEntryActivity
import com.prilatia.prilatia_wechat_flutter.bean.OrderBeanRESP
import com.prilatia.prilatia_wechat_flutter.bean.WXPayInfo
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import config.AppConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Flutter engine's part, through the stand-in: replies arrive as WeChat would send them. */
@RunWith(RobolectricTestRunner::class)
class WechatPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()

    /**
     * Filled in when the plugin answers; volatile because send's polling loop reads the fields
     * while another thread may write them.
     */
    class Reply : MethodChannel.Result {
        @Volatile var answered = false
        @Volatile var value: Any? = null
        override fun success(result: Any?) { value = result; answered = true }
        override fun notImplemented() { value = "notImplemented"; answered = true }
    }

    @Before
    fun attach() {
        val plugin = WechatPlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    private fun send(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.send("prilatia_wechat_flutter", MethodCall(method, arguments), reply)
        val end = System.currentTimeMillis() + 5000
        // Only alipay is waited for, up to 5 s, running the main looper; other calls are answered
        // at once or stay open until deliver.
        while (!reply.answered && method == "alipay" && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply
    }

    private fun installWechat(enabled: Boolean = true) {
        // With enabled false the package is present but IsInstalled still answers false.
        val info = ApplicationInfo().also { it.packageName = "com.tencent.mm"; it.enabled = enabled }
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = "com.tencent.mm"; it.applicationInfo = info; it.signatures = arrayOf(Signature("0102"))
        })
    }

    /** Does the WeChat app's part: sends its reply to the app's .wxapi activity, which starts. */
    private fun deliver(resp: BaseResp, entry: String) {
        val bundle = Bundle()
        resp.toBundle(bundle)
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        MMessageActV2.send(app, MMessageActV2.Args().also {
            it.targetPkgName = app.packageName
            it.targetClassName = "${app.packageName}.wxapi.$entry"
            it.bundle = bundle
        })
        // MMessageActV2.send starts the app's .wxapi activity, which Robolectric only records, so
        // the activity is built from that intent; create runs its onCreate, which passes the reply
        // on.
        val intent = shadowOf(app).nextStartedActivity
        val cls = if (entry == "WXEntryActivity") WXEntryActivity::class.java else WXPayEntryActivity::class.java
        Robolectric.buildActivity(cls, intent).create()
    }

    private fun authResp(errCode: Int, code: String? = null) = SendAuth.Resp().also { it.errCode = errCode; it.code = code }

    private fun payResp(errCode: Int, errStr: String? = null) = PayResp().also { it.errCode = errCode; it.errStr = errStr }

    @Test
    fun registerKeepsTheAppIdAndRejectsAnEmptyOne() {
        // An empty appId and a missing one get the same error text.
        assertEquals("AppId不能为空", send("Register", mapOf("appId" to "")).value)
        assertEquals("AppId不能为空", send("Register").value)
        assertEquals(true, send("Register", mapOf("appId" to "wx1234567890")).value)
        assertEquals("wx1234567890", AppConfig.instance.appId())
        // A later Register answers true but leaves the first app id in place.
        assertEquals(true, send("Register", mapOf("appId" to "wxOther")).value)
        assertEquals("wx1234567890", AppConfig.instance.appId())
    }

    @Test
    fun isInstalledOnlyWhileWechatIsInstalledAndEnabled() {
        // false without the package, false while it is disabled, true only when installed and
        // enabled.
        assertEquals(false, send("IsInstalled").value)
        installWechat(enabled = false)
        assertEquals(false, send("IsInstalled").value)
        installWechat()
        assertEquals(true, send("IsInstalled").value)
    }

    @Test
    fun loginAnswersWithTheCodeOfItsOwnReply() {
        // 0 without WeChat, -3 when it is installed but Register has not run.
        assertEquals(0, send("Login").value)
        installWechat()
        assertEquals(-3, send("Login").value)
        send("Register", mapOf("appId" to "wx1234567890"))
        val first = send("Login")
        // After Register the call stays open until a reply reaches WXEntryActivity.
        assertFalse(first.answered)
        deliver(authResp(BaseResp.ErrCode.ERR_OK, "CODE-1"), "WXEntryActivity")
        assertEquals("CODE-1", first.value)

        val second = send("Login")
        assertFalse(second.answered)
        deliver(authResp(BaseResp.ErrCode.ERR_USER_CANCEL), "WXEntryActivity")
        // Cancel answers -2 while the first Login keeps its code, so each reply goes only to the
        // call still open.
        assertEquals(-2, second.value)
        assertEquals("CODE-1", first.value)
        val third = send("Login")
        deliver(authResp(BaseResp.ErrCode.ERR_AUTH_DENIED), "WXEntryActivity")
        // A denied login also answers -3.
        assertEquals(-3, third.value)
    }

    @Test
    fun wxPayAnswersOnceWXPayEntryActivityGetsTheReply() {
        // Keys as the plugin reads them, nonceStar included.
        val order = mapOf("appId" to "wx1234567890", "mchid" to "m", "prepayId" to "p", "nonceStar" to "n", "timeStamp" to "1", "paySign" to "s")
        // 0 without WeChat, then an error text until Register runs.
        assertEquals(0, send("wxPay", order).value)
        installWechat()
        assertEquals("微信支付未初始化", send("wxPay", order).value)
        send("Register", mapOf("appId" to "wx1234567890"))
        // OK answers 100 and cancel a fixed text; a common error answers its errStr, or a fixed
        // failure text when errStr is null.
        val replies = listOf(payResp(BaseResp.ErrCode.ERR_OK) to 100, payResp(BaseResp.ErrCode.ERR_USER_CANCEL) to "用户取消",
            payResp(BaseResp.ErrCode.ERR_COMM, "签名错误") to "签名错误", payResp(BaseResp.ErrCode.ERR_COMM) to "支付失败")
        for ((resp, expected) in replies) {
            val reply = send("wxPay", order)
            assertFalse(reply.answered)
            deliver(resp, "WXPayEntryActivity")
            assertEquals(expected, reply.value)
        }
    }

    @Test
    fun alipayMapsTheResultStatus() {
        // Before any nextResult is set, the answer is the unavailable text.
        assertEquals("支付宝不可用", send("alipay", "order=1").value)
        // 9000 and 8000 both count as success, 100; 6001 is a cancel, and other statuses such as
        // 4000 a failure.
        val cases = listOf("9000" to 100, "8000" to 100, "6001" to "支付取消", "4000" to "支付失败")
        for ((status, expected) in cases) {
            PayTask.nextResult = mapOf("resultStatus" to status)
            assertEquals(expected, send("alipay", "order=1").value)
        }
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals("notImplemented", send("share").value)
    }

    @Test
    fun beansKeepEveryFieldThroughAParcel() {
        val full = OrderBeanRESP("o1", "alipay-order", WXPayInfo("1", "wx1", "t1", "m1", "s1", "p1", "n1"))
        // One bean with every field and one with nulls, so null fields must survive the round trip
        // too; equality compares all fields.
        for (bean in listOf(full, OrderBeanRESP("o2", null, null))) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(bean, 0)
            parcel.setDataPosition(0)
            assertEquals(bean, parcel.readParcelable<OrderBeanRESP>(OrderBeanRESP::class.java.classLoader))
            parcel.recycle()
        }
    }
}
