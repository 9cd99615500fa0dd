/*
 * Attaches the plugin as the Flutter engine would, first to the engine's messenger and then to an
 * activity, and sends three calls on the plugin's channel. IsInstalled and Register get answers;
 * share, which no WechatMethod names, gets notImplemented. Each reply is printed as method ->
 * result.
 */
package prilatia.wechat

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start of the plugin (README): does the Flutter engine's part through the stand-in and no more,
 * and prints each reply. -DappId=... sets the app id that Register sends.
 */
@RunWith(RobolectricTestRunner::class)
class WechatPluginExample {
    @Test
    fun run() {
        val messenger = BinaryMessenger()
        val plugin = WechatPlugin()
        plugin.onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        val calls = listOf(
            MethodCall("IsInstalled", null),
            MethodCall("Register", mapOf("appId" to System.getProperty("appId", "wx0123456789abcdef"))),
            MethodCall("share", null),
        )
        for (call in calls) {
            // The same channel name that WechatPluginTest sends on.
            messenger.send("prilatia_wechat_flutter", call, object : MethodChannel.Result {
                override fun success(result: Any?) = println("${call.method} -> $result")
                override fun notImplemented() = println("${call.method} -> notImplemented")
            })
        }
    }
}
