/*
 * A zero-argument callback that, when invoked, calls the activity's saveAndExit with the
 * toNextGame argument.
 */
package com.quavotix.vision.game

/**
 * 回调：动画处理成功后保存并退出
 */
private class HandleAnimationCompleteSaveExit(private val activity: TrainingActivity) : () -> Unit {
    override fun invoke() {
        activity.saveAndExit("toNextGame")
    }
}
