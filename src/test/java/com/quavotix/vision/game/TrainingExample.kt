/*
 * Runs TrainingActivity once under Robolectric for a manual look; -Dgame.url replaces the default
 * game URL, whose query ends up on the local address. The server starts on a worker thread, so the
 * loop runs the main looper until a URL is loaded, the activity finishes after a failed check, or
 * 15 s pass. The second printed line shows the fallback text whenever no URL was loaded.
 */
package com.quavotix.vision.game

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * The start of the training screen (README): starts TrainingActivity on the game folder given as
 * -Dgame.dir=... (else a small sample game that it writes) and prints the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class TrainingExample {
    @Test
    fun run() {
        // A folder is written only when game.dir is not given; its lone non-empty index.html is
        // enough to pass the server's check.
        val dir = System.getProperty("game.dir") ?: Files.createTempDirectory("game").toFile().also {
            File(it, "index.html").writeText("<!DOCTYPE html><html><body>sample game</body></html>")
        }.path
        val intent = Intent()
            .putExtra(TrainingActivity.EXTRA_GAME_DIR, dir)
            .putExtra(TrainingActivity.EXTRA_GAME_URL, System.getProperty("game.url", "https://example.com/game/index.html?level=1"))
        val activity = Robolectric.buildActivity(TrainingActivity::class.java, intent).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val webView = root.getChildAt(0) as WebView
        val end = System.currentTimeMillis() + 15000
        while (shadowOf(webView).lastLoadedUrl == null && !activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("game folder: $dir")
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl ?: "nothing, the screen closed"}")
    }
}
