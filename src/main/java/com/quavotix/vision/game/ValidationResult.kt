package com.quavotix.vision.game

/**
 * 文件验证结果
 */
data class ValidationResult(
    val success: Boolean,
    val error: String?,
    val fileCount: Int = 0,
    val totalSize: Long = 0,
    /** index.html relative to the game folder, as a URL path */
    val indexPath: String = "index.html"
)
