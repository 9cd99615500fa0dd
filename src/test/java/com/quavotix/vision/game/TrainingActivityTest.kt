/*
 * Checks what the user would see and what the caller gets back, with the real local server behind
 * the WebView. The getters find views by the child order onCreate gives the root. page calls the
 * registered bridge from a worker thread and then runs the main looper. idleFor advances the
 * looper clock so dialog timers, countdowns and the loading slide can run.
 */
package com.quavotix.vision.game

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** TrainingActivity as Android starts it, with the bridge called as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class TrainingActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var controller: ActivityController<TrainingActivity>
    private val activity get() = controller.get()
    /**
     * The content frame's first child is the RelativeLayout set in onCreate; its children 0 and 1
     * are the WebView and the loading cover, in addView order.
     */
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val webView get() = root.getChildAt(0) as WebView
    private val loadingLayout get() = root.getChildAt(1)
    /**
     * The object registered under BRIDGE_NAME, so calls reach the same instance the page would
     * call.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface(TrainingActivity.BRIDGE_NAME) as TrainingActivity.GameBridge

    private fun game(html: String = "<!DOCTYPE html><html><body>game</body></html>"): File =
        folder.newFolder().also { File(it, "index.html").writeText(html) }

    /**
     * setup runs create, start and resume, but the server starts on a worker thread. So the loop
     * runs the main looper until the posted result loads a URL or finishes the activity, giving up
     * after 10 s.
     */
    private fun start(dir: File, url: String = "https://games.test/eye/index.html?level=1"): TrainingActivity {
        val intent = Intent().putExtra(TrainingActivity.EXTRA_GAME_DIR, dir.path).putExtra(TrainingActivity.EXTRA_GAME_URL, url)
        controller = Robolectric.buildActivity(TrainingActivity::class.java, intent).setup()
        val end = System.currentTimeMillis() + 10000
        while (shadowOf(webView).lastLoadedUrl == null && !activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return activity
    }

    /** Calls the bridge off the main thread, as the WebView does, then lets the main thread run. */
    private fun page(event: TrainingActivity.GameBridge.() -> Unit) {
        // join waits for the call, so the idle after it runs everything the call posted.
        Thread { bridge.event() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Texts of every TextView under the dialog container, depth first in child order, so tests
     * compare them in layout order.
     */
    private fun texts(view: View = activity.dialogContainer): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the first TextView with exactly this text; the !! fails the test when none is shown.
     */
    private fun click(text: String) = findText(activity.dialogContainer, text)!!.performClick()

    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Moves the looper's clock forward, running animations and delayed posts that fall due.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * null while no result has been set.
     */
    private fun exitTag() = shadowOf(activity).resultIntent?.getStringExtra(TrainingActivity.EXTRA_EXIT_TAG)

    @Test
    fun opensTheGameThroughTheLocalServer() {
        start(game("<html>level one</html>"))
        val url = shadowOf(webView).lastLoadedUrl
        // Any port is accepted, but the path and the level=1 query of the game URL must be kept.
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/index\\.html\\?level=1")))
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("<html>level one</html>", URL(url).readText())
    }

    @Test
    fun aGameThatCannotBeServedClosesTheScreen() {
        // An empty folder and an empty index.html both fail the check; each start builds a new
        // activity into the same field.
        for (dir in listOf(folder.newFolder(), game(""))) {
            start(dir)
            assertTrue(activity.isFinishing)
            assertEquals("游戏加载失败", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun theLoadingBarFollowsTheProgressThenSlidesAway() {
        start(game())
        val bar = (loadingLayout as ViewGroup).getChildAt(0) as CustomLoadingProgressBar
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        // currentProgress is private, so reflection reads what the bar was given.
        assertEquals(60, CustomLoadingProgressBar::class.java.getDeclaredField("currentProgress").apply { isAccessible = true }.get(bar))
        assertEquals(View.VISIBLE, loadingLayout.visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        // 400 ms covers the 300 ms slide.
        idleFor(400)
        assertEquals(View.GONE, loadingLayout.visibility)
        assertEquals(0f, loadingLayout.translationY)
    }

    @Test
    fun scoreAndLevelEventsShowTheirDialogs() {
        start(game())
        page { onScoreAdded(10, 12345) }
        assertEquals(View.VISIBLE, activity.dialogContainer.visibility)
        // Totals from 10000 up are shown divided by 10000 with one decimal and a w: 12345 gives
        // 1.2w.
        assertEquals(listOf("1.2w"), texts())
        idleFor(1800)
        // The score dialog has closed by 1800 ms; the level dialog below is given 2300 ms.
        assertEquals(View.GONE, activity.dialogContainer.visibility)

        page { onLevelPassed(5, 99999) }
        // Cut, not rounded: 99999 gives 9.9w rather than 10.0w.
        assertEquals(listOf("9.9w", "+5"), texts())
        idleFor(2300)
        assertEquals(View.GONE, activity.dialogContainer.visibility)
    }

    @Test
    fun cartoonFinishedRestartsOrCountsDownToTheNextGame() {
        start(game())
        val first = shadowOf(webView).lastLoadedUrl
        page { onCartoonFinished(3, 100, true) }
        // The last text is the countdown, whose number changes, so only its start is checked.
        assertEquals(listOf("100", "本关获得", "+3", "重新播放"), texts().dropLast(1))
        assertTrue(texts().last().startsWith("下一个 ("))
        // Loading another page first makes the reload from 重新播放 visible as a change of
        // lastLoadedUrl.
        webView.loadUrl("about:blank")
        click("重新播放")
        assertEquals(first, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, loadingLayout.visibility)
        assertEquals(View.GONE, activity.dialogContainer.visibility)
        // The screen is still open well past the countdown, so replay stopped it.
        idleFor(4000)
        assertFalse(activity.isFinishing)

        page { onCartoonFinished(3, 100, true) }
        // The second event replaces the first dialog's content. 1234567 is shown as 99.9w, the
        // largest value shown, and showText false leaves out the 本关获得 line.
        page { onCartoonFinished(3, 1234567, false) }
        assertEquals(listOf("99.9w", "+3", "重新播放"), texts().dropLast(1))
        assertFalse(activity.isFinishing)
        // The countdown then runs out and leaves with toNextGame.
        idleFor(3000)
        assertTrue(activity.isFinishing)
        assertEquals("toNextGame", exitTag())
    }

    @Test
    fun allRewardsGivenRestartsOrGoesToTheNextGame() {
        start(game())
        val first = shadowOf(webView).lastLoadedUrl
        page { onAllRewardsGiven(8, 9999, false) }
        // No countdown here, only two buttons, and 9999 is still shown whole.
        assertEquals(listOf("9999", "+8", "再来一次", "下一关"), texts())
        webView.loadUrl("about:blank")
        click("再来一次")
        assertEquals(first, shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)

        page { onAllRewardsGiven(8, 123456, true) }
        // 123456 gives 12.3w, and showText true adds the 本关获得 line.
        assertEquals(listOf("12.3w", "本关获得", "+8", "再来一次", "下一关"), texts())
        click("下一关")
        assertTrue(activity.isFinishing)
        assertEquals("toNextGame", exitTag())
    }

    @Test
    fun backPressAsksBeforeLeavingTheTraining() {
        start(game())
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back only shows the confirm dialog; the screen stays open until an answer.
        assertEquals(listOf("温馨提示", "每次训练至少五分钟，您确定要结束当前训练吗？", "取消", "确认"), texts())
        click("取消")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.dialogContainer.visibility)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        click("确认")
        assertTrue(activity.isFinishing)
        // Confirm hands RESULT_OK and exitTraining to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("exitTraining", exitTag())
    }

    @Test
    fun destroyStopsTheServer() {
        start(game())
        val url = URL(shadowOf(webView).lastLoadedUrl)
        assertEquals(200, (url.openConnection() as HttpURLConnection).responseCode)
        controller.pause().stop().destroy()
        // Connecting fails once the activity is destroyed, so its server was stopped.
        assertTrue(runCatching { (url.openConnection() as HttpURLConnection).responseCode }.isFailure)
    }
}
