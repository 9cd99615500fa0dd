/*
 * Hosts a downloaded HTML5 game in a full-screen WebView and turns the page's events into native
 * dialogs. onCreate stacks three layers: the WebView, a loading cover with a progress bar, and a
 * hidden dialog container. It then starts or reuses a local game server on a worker thread and
 * loads the returned local URL on the main thread. The page calls GameBridge, which hands scores
 * to the dialog fields; the dialogs lead back to restartGameToInitialLevel or saveAndExit.
 * onDestroy stops the animations, the server and the WebView.
 */
package com.quavotix.vision.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import kotlin.Unit;

/**
 * 训练页：通过本地服务器打开下载好的 HTML5 游戏，并显示游戏事件对应的弹窗。
 */
public class TrainingActivity extends Activity {
    /** 游戏下载后的本地目录 */
    public static final String EXTRA_GAME_DIR = "gameDir";
    /** 游戏的原始URL，其查询参数会带到本地地址上 */
    public static final String EXTRA_GAME_URL = "gameUrl";
    /** 退出训练时交还给调用方的标记 */
    public static final String EXTRA_EXIT_TAG = "exitTag";
    /** 页面中 JavaScript 调用的对象名 */
    public static final String BRIDGE_NAME = "VisionGame";

    /**
     * Bound to the main looper and handed out by getHandler, so tasks posted to it run on the UI
     * thread whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One server per activity. It is started or reused on onCreate's worker thread and cleaned up
     * in onDestroy, or in the branch that sees the activity already destroyed.
     */
    private final ManagedLocalGameServer gameServer = new ManagedLocalGameServer();
    /**
     * The dialogs are built during field initialisation, before onCreate, and each keeps this
     * activity; onDestroy cancels their animations.
     */
    private final BeanMovingDialog beanMovingDialog = new BeanMovingDialog(this);
    private final GameLevelSuccessDialog gameLevelSuccessDialog = new GameLevelSuccessDialog(this);
    private final CartoonFinishBeanDialog cartoonFinishBeanDialog = new CartoonFinishBeanDialog(this);
    private final NumGameLevelFinishBeanDialog numGameLevelFinishBeanDialog = new NumGameLevelFinishBeanDialog(this);
    private final ExitConfirmDialog exitConfirmDialog = new ExitConfirmDialog(this);

    private WebView webView;
    private RelativeLayout loadingLayout;
    private CustomLoadingProgressBar loadingProgressBar;
    private RelativeLayout dialogContainer;
    /**
     * Set once the server answers, and reloaded by restartGameToInitialLevel, so a restart returns
     * to the URL with the original query, such as ?level=1.
     */
    private String initialUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout root = new RelativeLayout(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new GameBridge(), BRIDGE_NAME);
        // Progress from 0 to 100 drives the bar on the loading cover.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadingProgressBar.setProgress(newProgress);
            }
        });
        // Fires for every finished load, including the reload from restartGameToInitialLevel, so
        // the cover slides away again each time.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingLayout();
            }
        });
        // The addView order is the drawing order: WebView at the bottom, the loading cover over
        // it, the dialog container on top. The activity test also finds the views by child indexes
        // 0 and 1.
        root.addView(webView, matchParent());

        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(Color.parseColor("#FFF7EFE1"));
        loadingProgressBar = new CustomLoadingProgressBar(this);
        // 300 by 40 dp, e.g. 600 by 80 px at density 2.
        RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(dpToPx(300), dpToPx(40));
        barParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(loadingProgressBar, barParams);
        root.addView(loadingLayout, matchParent());

        dialogContainer = new RelativeLayout(this);
        // GONE takes no touches, so the container does not block the game until a dialog shows it.
        dialogContainer.setVisibility(View.GONE);
        root.addView(dialogContainer, matchParent());
        setContentView(root);

        String gameDir = getIntent().getStringExtra(EXTRA_GAME_DIR);
        String gameUrl = getIntent().getStringExtra(EXTRA_GAME_URL);
        // startOrReuse checks the folder and starts a server off the main thread; runOnUiThread
        // brings the result back to where views may be touched.
        new Thread(() -> {
            ServerInfo serverInfo = gameServer.startOrReuse(gameDir, gameUrl);
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    // onDestroy's cleanup ran before this start: stop what it started.
                    gameServer.cleanup();
                    return;
                }
                // null means the folder failed the check, e.g. missing, not a folder, or without a
                // non-empty index.html. The screen toasts and closes without loading anything.
                if (serverInfo == null) {
                    Toast.makeText(this, "游戏加载失败", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                initialUrl = serverInfo.getUrl();
                webView.loadUrl(initialUrl);
            });
        }).start();
    }

    private RelativeLayout.LayoutParams matchParent() {
        return new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    private void hideLoadingLayout() {
        // Slides the cover up by its own height over 300 ms. The activity test expects the cover
        // GONE with translationY back at 0 afterwards, which restartGameToInitialLevel relies on
        // when it only sets it VISIBLE again.
        loadingLayout.animate()
                .translationY(-loadingLayout.getHeight())
                .setDuration(300)
                .setListener(new HideLoadingLayoutListener(loadingLayout));
    }

    public RelativeLayout getDialogContainer() {
        return dialogContainer;
    }

    public Handler getHandler() {
        return handler;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: 1 dp at density 1.5 is 1.5, which gives 2.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** 按名称取应用的图片资源，没有时返回null */
    public Drawable getDrawableResource(String name) {
        // Looks only among mipmap resources; getIdentifier answers 0 for an unknown name, which
        // becomes null.
        int id = getResources().getIdentifier(name, "mipmap", getPackageName());
        return id == 0 ? null : getResources().getDrawable(id, getTheme());
    }

    /** 重新加载游戏的首个地址，回到第一关 */
    public void restartGameToInitialLevel() {
        // Resetting first keeps the bar from showing the last load's 100 while the cover is back;
        // the next onPageFinished slides it away.
        loadingProgressBar.setProgress(0);
        loadingLayout.setVisibility(View.VISIBLE);
        webView.loadUrl(initialUrl);
    }

    /** 把标记作为结果交还给调用方并结束训练 */
    public void saveAndExit(String tag) {
        // The tag tells the caller why training ended: exitTraining from the back button, and the
        // tests see toNextGame from the end-of-game dialogs.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_EXIT_TAG, tag));
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen by itself; only the confirm action
        // leaves. The dialog takes Kotlin functions, hence the Unit.INSTANCE return and the no-op
        // cancel handler.
        exitConfirmDialog.show(() -> {
            saveAndExit("exitTraining");
            return Unit.INSTANCE;
        }, HandleBackPressedNoop.INSTANCE);
    }

    @Override
    protected void onDestroy() {
        // Dialog animations are cancelled first so none keeps running once the screen is gone.
        beanMovingDialog.cancelAnimations();
        gameLevelSuccessDialog.cancelAnimations();
        cartoonFinishBeanDialog.cancelAnimations();
        numGameLevelFinishBeanDialog.cancelAnimations();
        // After this a request to the server's URL fails, as destroyStopsTheServer checks.
        gameServer.cleanup();
        webView.destroy();
        super.onDestroy();
    }

    /** 页面通过 window.VisionGame 上报游戏事件，在 WebView 的线程上调用 */
    public class GameBridge {
        @JavascriptInterface
        public void onScoreAdded(int addScore, int totalScore) {
            // Each method only passes this event's score and the running total on to one dialog.
            beanMovingDialog.show(addScore, totalScore);
        }

        @JavascriptInterface
        public void onLevelPassed(int addScore, int totalScore) {
            gameLevelSuccessDialog.show(addScore, totalScore);
        }

        @JavascriptInterface
        public void onCartoonFinished(int addScore, int totalScore, boolean showText) {
            // Two actions: replay, which the test sees reload initialUrl, and leaving with
            // toNextGame, which the test sees once the countdown ends.
            cartoonFinishBeanDialog.show(addScore, totalScore, showText,
                    new HandleAnimationCompleteRestart(TrainingActivity.this),
                    new HandleAnimationCompleteSaveExit(TrainingActivity.this));
        }

        @JavascriptInterface
        public void onAllRewardsGiven(int addScore, int totalScore, boolean showText) {
            // The same two actions as onCartoonFinished. Per the activity test, the buttons 再来一次
            // and 下一关 choose them, with no countdown.
            numGameLevelFinishBeanDialog.show(addScore, totalScore, showText,
                    new HandleRewardAllRestart(TrainingActivity.this),
                    new HandleRewardAllSaveExit(TrainingActivity.this));
        }
    }
}
