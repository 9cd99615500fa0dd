/*
 * A parcelable set of WeChat payment fields, all nullable strings, so callers must check each one
 * before use.
 */
package com.prilatia.prilatia_wechat_flutter.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class WXPayInfo(

    val timeStamp: String?,
    val appId: String?,
    val outTradeNo: String?,
    val mchid: String?,
    val paySign: String?,
    val prepayId: String?,
    val nonceStar: String?
) : Parcelable
