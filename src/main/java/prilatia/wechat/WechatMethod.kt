package prilatia.wechat

/**
 * The methods that the Dart side calls on the plugin's channel.
 */
enum class WechatMethod {
    /**
     * methodName returns the constant's name, so each must match the Dart call exactly.
     */
    Register, Login, wxPay, alipay, IsInstalled;

    fun methodName(): String = name
}
