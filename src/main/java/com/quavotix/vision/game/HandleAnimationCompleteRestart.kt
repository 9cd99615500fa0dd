/*
 * A zero-argument callback that, when invoked, restarts the activity's training game at its
 * initial level.
 */
package com.quavotix.vision.game

/**
 * 回调：动画处理成功后重新开始游戏
 */
private class HandleAnimationCompleteRestart(private val activity: TrainingActivity) : () -> Unit {
    override fun invoke() {
        activity.restartGameToInitialLevel()
    }
}
