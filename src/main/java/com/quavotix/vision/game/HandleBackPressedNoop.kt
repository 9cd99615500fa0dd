/*
 * A singleton zero-argument callback that does nothing, for places where a handler function is
 * expected.
 */
package com.quavotix.vision.game

/**
 * 返回键处理使用的空回调。
 */
private object HandleBackPressedNoop : () -> Unit {
    override fun invoke() {}
}
