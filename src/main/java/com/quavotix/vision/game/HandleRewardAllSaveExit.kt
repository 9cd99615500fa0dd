/*
 * A callback that saves and exits through the activity, passing toNextGame, the same action as the
 * animation save-exit callback.
 */
package com.quavotix.vision.game

/**
 * 回调：全部奖励处理成功后保存并退出
 */
private class HandleRewardAllSaveExit(private val activity: TrainingActivity) : () -> Unit {
    override fun invoke() {
        activity.saveAndExit("toNextGame")
    }
}
