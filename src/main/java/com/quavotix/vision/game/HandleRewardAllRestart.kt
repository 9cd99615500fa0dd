/*
 * A callback that restarts the activity's game at its initial level, the same action as the
 * animation restart callback.
 */
package com.quavotix.vision.game

/**
 * 回调：全部奖励处理成功后重新开始游戏
 */
private class HandleRewardAllRestart(private val activity: TrainingActivity) : () -> Unit {
    override fun invoke() {
        activity.restartGameToInitialLevel()
    }
}
