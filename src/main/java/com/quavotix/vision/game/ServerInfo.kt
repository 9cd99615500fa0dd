package com.quavotix.vision.game

/**
 * 服务器信息数据类
 */
data class ServerInfo(
    val port: Int,
    val url: String
)
