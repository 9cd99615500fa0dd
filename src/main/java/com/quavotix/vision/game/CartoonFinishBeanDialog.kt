/*
 * Builds a level-finished overlay inside the activity's dialogContainer and removes it again.
 * show() clears the container, then stacks a click-blocking scrim, a top-left total-score badge, a
 * centered glow and a 300x320dp panel holding the logo, ribbon, reward row and two buttons, and
 * finally starts two 2-second animators. A countdown posted on the shared main-thread handler
 * relabels the next button each second and clicks it when it reaches zero. Either button stops the
 * countdown, calls dismiss() to empty the container and stop the animators, then runs its
 * callback. The two nested classes draw the badge's gradient border and the layered reward number.
 */
package com.quavotix.vision.game

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Uses the activity's dialogContainer, dpToPx and getDrawableResource; one instance can show the
 * overlay again and again because each show() first clears what the previous one left.
 */
class CartoonFinishBeanDialog(private val activity: TrainingActivity) {
    /**
     * The animators are kept in fields so that a later show() or cancelAnimations() can stop the
     * ones an earlier show() started; both are null again after cancelAnimations().
     */
    private var scaleAnimator: ValueAnimator? = null
    private var glowAnimator: ValueAnimator? = null
    /**
     * One handler for the instance's lifetime, bound to the main looper so the countdown changes
     * the button on the UI thread; show() empties its whole queue, which in this class holds only
     * the countdown runnable.
     */
    private val countdownHandler = Handler(Looper.getMainLooper())

    /**
     * Emptying and hiding the shared container removes every view show() added in one step. It
     * does not touch countdownHandler; the button listeners remove the countdown before they call
     * this.
     */
    private fun dismiss() {
        activity.dialogContainer?.removeAllViews()
        activity.dialogContainer?.visibility = View.GONE
        
        // 停止动画
        cancelAnimations()
    }
    
    /**
     * 格式化分数显示：一万以上以w为单位，截断保留一位小数
     * 例如：9876 -> 9876, 16036 -> 1.6w, 174000 -> 17.4w
     */
    private fun formatScore(score: Int): String {
        // Worked through: 16036 gives value 1.6036, value*10 = 16.036 truncates to 16, so 1.6 and
        // "1.6w"; 19999 gives 19.999 → 19 → "1.9w", never rounded up to 2.0. Anything below 10000,
        // including zero and negatives, falls through to toString().
        return when {
            score >= 10000 -> {
                val value = score / 10000.0
                // 截断方式，保留一位小数
                val truncated = ((value * 10).toInt()) / 10.0
                if (value >= 10.0) {
                    // Truncated reaches 100.0 only from 1,000,000 upward, so every score from
                    // there shows "99.9w"; 999,999 gives 999.999 → 999 → 99.9 and is shown
                    // normally.
                    if (truncated >= 100.0) {
                        // 达到上限时显示为99.9w，不再增加
                        "99.9w"
                    } else {
                        String.format("%.1fw", truncated)
                    }
                } else {
                    if (truncated >= 9.95) {
                        "9.9w"
                    } else {
                        String.format("%.1fw", truncated)
                    }
                }
            }
            else -> score.toString()
        }
    }
    
    /**
     * 开始关卡成功动画：从0.3放大到1.2，再缩到0.8，最后为1，共2秒
     * @param mainContainer 主容器，用于整体缩放
     * @param glowImageView 光效图片，用于透明度变化
     */
    private fun startGameLevelSuccessAnimation(mainContainer: RelativeLayout, glowImageView: ImageView) {
        // 开始缩放动画：0.3 -> 1.2 -> 0.8 -> 1
        scaleAnimator?.cancel()
        // Four values give evenly spaced keyframes, so the scale hits 1.2 a third of the way
        // through the eased progress, 0.8 at two thirds and ends at 1.0; the interpolator eases
        // the whole run, not each segment. The earlier animator is cancelled first so two
        // animators never write the same scale.
        scaleAnimator = ValueAnimator.ofFloat(0.3f, 1.2f, 0.8f, 1.0f).apply {
            duration = 2000
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                mainContainer.scaleX = value
                mainContainer.scaleY = value
            }
            start()
        }
        
        // 开始光效透明度动画：0 -> 1 -> 1 -> 0.6
        glowAnimator?.cancel()
        // Alpha rises over the first third, stays at 1 through the middle third because two
        // keyframes are equal, then falls to 0.6 and stays there after the animator ends, leaving
        // the glow partly transparent.
        glowAnimator = ValueAnimator.ofFloat(0f, 1f, 1f, 0.6f).apply {
            duration = 2000
            interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                glowImageView.alpha = value
            }
            start()
        }
    }
    
    /**
     * 取消所有动画
     */
    fun cancelAnimations() {
        // Cancelling stops update callbacks, so the views keep whatever scale and alpha they had
        // at that moment; nulling the fields drops the references to the animators and, through
        // their listeners, to the old views.
        scaleAnimator?.cancel()
        glowAnimator?.cancel()
        scaleAnimator = null
        glowAnimator = null
    }

    fun show(
        addScore: Int,
        totalScore: Int,
        showText: Boolean = true,
        onRestart: () -> Unit,
        onNext: () -> Unit
    ) {
        // runOnUiThread runs the block at once on the main thread and posts it from any other
        // thread, so show() can be called from anywhere while all view work stays on the UI
        // thread.
        activity.runOnUiThread {
            // Clearing first means calling show() twice replaces the dialog instead of stacking a
            // second one on top, and its countdown stops with it.
            countdownHandler.removeCallbacksAndMessages(null)
            activity.dialogContainer?.removeAllViews()
            // Set back to VISIBLE because dismiss() leaves the container GONE.
            activity.dialogContainer?.visibility = View.VISIBLE

            // 1. 背景遮罩（拦截点击）
            val scrim = View(activity).apply {
                setBackgroundColor(Color.parseColor("#80000000"))
                // An empty listener still makes the scrim clickable, so it consumes taps that
                // would otherwise reach the views beneath the overlay.
                setOnClickListener { }
            }
            // Views added to dialogContainer later draw above earlier ones: scrim first, then the
            // score header, then the glow, then the main panel on top.
            activity.dialogContainer?.addView(
                scrim,
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
            )

            // 布局：左上角得分展示 Header Container
            val headerLayout = RelativeLayout(activity)
            // The header is as tall as the 34dp icon, so both the 26dp background and the icon can
            // be centered vertically in it.
            val headerLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                activity.dpToPx(34)
            ).apply {
                // 左上角（顶部边距为14，左边距为58）
                topMargin = activity.dpToPx(14)
                leftMargin = activity.dpToPx(58)
            }
            activity.dialogContainer?.addView(headerLayout, headerLayoutParams)

            // 背景：82x26 半透明圆角底色 + 1px渐变内描边
            val bgWidth = activity.dpToPx(82)
            val bgHeight = activity.dpToPx(26)
            
            // 背景层
            val bgView = View(activity)
            // Centered in the 34dp header, the 26dp background leaves 4dp of the icon sticking out
            // above and below it.
            val bgViewParams = RelativeLayout.LayoutParams(bgWidth, bgHeight).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                // 所有圆角都是26dp
                setCornerRadius(activity.dpToPx(26).toFloat())
                // 使用带透明度的颜色
                setColor(Color.parseColor("#3DFFF7BF"))
            }
            bgView.background = bgDrawable
            headerLayout.addView(bgView, bgViewParams)
            
            // 1px 渐变内描边，绘制在背景边缘内侧，叠在底色之上
            val innerGlowDrawable = GradientBorderDrawable(
                cornerRadius = activity.dpToPx(26).toFloat(),
                borderWidth = activity.dpToPx(1).toFloat()
            )
            // Reusing the same LayoutParams object gives the border view the background's exact
            // size and centering; it is added after the fill so the border draws on top of it.
            val innerGlowView = View(activity).apply {
                layoutParams = bgViewParams // 使用相同的布局参数，与背景完全对齐
                background = innerGlowDrawable
                // 使用软件层绘制
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            headerLayout.addView(innerGlowView)

            // 内容层 - 图标 34x34 - 与背景边缘对齐，x=0
            val iconImg = ImageView(activity).apply {
                try {
                    // 加载图标
                    val iconDrawable = activity.getDrawableResource("vision_bean_score_icon")
                    if (iconDrawable != null) {
                        setImageDrawable(iconDrawable)
                    }
                } catch (e: Exception) {}
            }
            val iconSize = activity.dpToPx(34)
            // With no horizontal rule the icon sits at the header's left edge, the same x as the
            // background.
            val iconParams = RelativeLayout.LayoutParams(iconSize, iconSize).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                // x=0，与背景边缘对齐
            }
            headerLayout.addView(iconImg, iconParams)

            // 数字：字号15，白色粗体（图标x=34dp后）
            val scoreTv = TextView(activity).apply {
                // Goes through formatScore, so large totals stay short, e.g. 250000 becomes
                // "25.0w".
                text = formatScore(totalScore)
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL // 左对齐，垂直居中
            }
            val tvParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                // The margin equals the icon width, so the digits start right after the icon,
                // leaving 48dp of the 82dp background for them.
                leftMargin = activity.dpToPx(34) // 图标宽度，数字在图标右侧
            }
            headerLayout.addView(scoreTv, tvParams)
            
            // 2. 中心光效
            val glowImg = ImageView(activity).apply {
                // A missing or failing resource falls back to a faint white square of the same
                // 230dp size, so the glow area still shows and still fades.
                try {
                    // 加载光效图片
                    val glowDrawable = activity.getDrawableResource("vision_bean_game_success_dialog_light")
                    if (glowDrawable != null) {
                        setImageDrawable(glowDrawable)
                    } else {
                        setBackgroundColor(Color.parseColor("#33FFFFFF"))
                    }
                } catch (e: Exception) {
                    setBackgroundColor(Color.parseColor("#33FFFFFF"))
                }
            }
            val glowSize = activity.dpToPx(230)
            activity.dialogContainer?.addView(
                glowImg,
                RelativeLayout.LayoutParams(glowSize, glowSize).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            )
            
            // 3. 主弹窗容器，在dialogContainer中居中
            val mainContainer = RelativeLayout(activity)
            
            // 设置主容器大小为300x320
            val mainContainerWidth = activity.dpToPx(300)
            val mainContainerHeight = activity.dpToPx(320)
            // This centered panel is the view the scale animation resizes, so everything inside it
            // grows and shrinks together.
            activity.dialogContainer?.addView(
                mainContainer,
                RelativeLayout.LayoutParams(mainContainerWidth, mainContainerHeight).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            )
            
            // 游戏成功Logo（水平、垂直居中）
            val gameSuccessView = ImageView(activity).apply {
                // Tries the primary logo name, then the alternative; if both are null or loading
                // throws, the ImageView stays empty but keeps its 230x150dp slot.
                try {
                    // 加载游戏成功Logo
                    val logoDrawable = activity.getDrawableResource("vision_bean_train_over")
                    if (logoDrawable != null) {
                        setImageDrawable(logoDrawable)
                    } else {
                        // 如果找不到，尝试使用旧的资源名作为后备
                        val fallbackDrawable = activity.getDrawableResource("vision_bean_game_success")
                        if (fallbackDrawable != null) {
                            setImageDrawable(fallbackDrawable)
                        }
                    }
                } catch (e: Exception) {}
            }
            val gameSuccessWidth = activity.dpToPx(230)
            val gameSuccessHeight = activity.dpToPx(150)
            val gameSuccessLayoutParams = RelativeLayout.LayoutParams(gameSuccessWidth, gameSuccessHeight).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            mainContainer.addView(gameSuccessView, gameSuccessLayoutParams)
            
            // 彩带（水平居中，向上偏移30dp）
            val ribbonView = ImageView(activity).apply {
                try {
                    // 加载彩带资源
                    val ribbonDrawable = activity.getDrawableResource("vision_bean_train_over_color_ribbon")
                    if (ribbonDrawable != null) {
                        setImageDrawable(ribbonDrawable)
                    } else {
                        // 如果找不到，尝试使用旧的资源名作为后备
                        val fallbackDrawable = activity.getDrawableResource("vision_bean_game_success_dialog_color_ribbon")
                        if (fallbackDrawable != null) {
                            setImageDrawable(fallbackDrawable)
                        }
                    }
                } catch (e: Exception) {}
            }
            val ribbonSize = activity.dpToPx(230)
            // With no vertical rule the ribbon aligns to the panel's top, and the -30dp margin
            // lifts it 30dp above that edge; it is added after the logo so it draws over it.
            mainContainer.addView(
                ribbonView,
                RelativeLayout.LayoutParams(ribbonSize, ribbonSize).apply {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    topMargin = activity.dpToPx(-30)
                }
            )

            // 创建奖励及按钮的底部层容器 (rewardLayer)
            val rewardLayer = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // Aligned to the panel's bottom and as wide as the panel, so its vertical stack grows
            // upward from the bottom edge: optional title, reward row, then the buttons.
            val rewardLayerLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).also {
                it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            mainContainer.addView(rewardLayer, rewardLayerLayoutParams)

            // 奖励文本
            val rewardLayout = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // With showText false only the title is dropped; the reward row and buttons still
            // appear.
            if (showText) {
                val labelTitle = TextView(activity).apply {
                    text = "本关获得"
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                }
                rewardLayer.addView(labelTitle)
            }
            rewardLayer.addView(rewardLayout, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            
            // 添加豆豆图标 (30dp)
            val coinIcon = ImageView(activity).apply {
                try {
                    // 加载图标
                    val coinDrawable = activity.getDrawableResource("vision_bean_score_icon")
                    if (coinDrawable != null) {
                        setImageDrawable(coinDrawable)
                    }
                } catch (e: Exception) {}
            }
            val coinSize = activity.dpToPx(30)
            rewardLayout.addView(
                coinIcon,
                android.widget.LinearLayout.LayoutParams(coinSize, coinSize).apply {
                    setMargins(activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(4))
                }
            )

            // 添加得分文本（带描边渐变效果）
            val addScoreTv = StrokeGradientTextView(activity).apply {
                // The increment is shown unformatted with a "+" prefix, unlike the header total,
                // so 16036 reads "+16036".
                text = "+$addScore"
                textSize = 27f
                typeface = Typeface.DEFAULT_BOLD
                setLayerType(View.LAYER_TYPE_SOFTWARE, null) // 使用软件层以支持复杂的绘制效果
            }
            rewardLayout.addView(addScoreTv)

            // 按钮容器
            val buttonLayout = android.widget.LinearLayout(activity).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            rewardLayer.addView(
                buttonLayout,
                android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = activity.dpToPx(10)
                }
            )

            // Both buttons are created before the countdown runnable so it can capture nextBtn;
            // their styling and listeners come afterwards because the listeners in turn need the
            // runnable.
            val retryBtn = TextView(activity).apply {
                text = "重新播放"
            }
            val nextBtn = TextView(activity).apply {
                text = "下一个 (3s)"
            }

            // 下一个按钮的倒计时，结束后自动点击
            var countdown = 3
            // A local name: inside the buttons' apply blocks, a bare handler would be View.getHandler().
            val handler = countdownHandler
            // Traced from countdown 3: the first run happens on post and shows 3s, the runs at 1s
            // and 2s show 2s and 1s, and the run at 3s finds zero and clicks, so the dialog moves
            // on about three seconds after it appears. Each run schedules the next, so at most one
            // copy is queued.
            val nextRunnable = object : Runnable {
                override fun run() {
                    if (countdown > 0) {
                        nextBtn.text = "下一个 (${countdown}s)"
                        countdown--
                        handler.postDelayed(this, 1000)
                    } else {
                        // performClick goes through the same listener as a tap, so the automatic
                        // path also removes the runnable, dismisses and calls onNext.
                        nextBtn.performClick()
                    }
                }
            }

            // 重播按钮（左边）
            retryBtn.apply {
                textSize = 14f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(activity.dpToPx(15), activity.dpToPx(8), activity.dpToPx(15), activity.dpToPx(8))
                // 半透明黑色背景，圆角20
                val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = activity.dpToPx(20).toFloat()
                    setColor(Color.parseColor("#80000000"))
                }
                background = bgDrawable
                // The countdown is removed so it cannot click next after a restart, and dismiss()
                // runs before onRestart() so a new dialog opened by the callback is not cleared by
                // it.
                setOnClickListener {
                    handler.removeCallbacks(nextRunnable)
                    dismiss()
                    onRestart()
                }
            }
            buttonLayout.addView(
                retryBtn,
                android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    rightMargin = activity.dpToPx(30)
                }
            )

            // 下一个按钮（右边，带倒计时）
            nextBtn.apply {
                textSize = 14f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                // 黄色到橙色的横向渐变，圆角20
                val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
                    orientation = android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT
                    colors = intArrayOf(
                        Color.parseColor("#FFD500"), // 亮黄色
                        Color.parseColor("#FFA500")  // 橙黄色
                    )
                    cornerRadius = activity.dpToPx(20).toFloat()
                }
                background = bgDrawable
                // Same order as the retry button: stop the countdown, clear the overlay, then hand
                // control to onNext.
                setOnClickListener {
                    handler.removeCallbacks(nextRunnable)
                    dismiss()
                    onNext()
                }
            }
            
            // 开始倒计时
            handler.post(nextRunnable)
            // The countdown was posted just above, but that post only runs after this block
            // returns, so nextBtn is already attached when its label first changes.
            buttonLayout.addView(
                nextBtn,
                android.widget.LinearLayout.LayoutParams(
                    activity.dpToPx(91), // 宽度91
                    activity.dpToPx(32)  // 高度32
                )
            )
            
            // 开始关卡成功动画
            startGameLevelSuccessAnimation(mainContainer, glowImg)
        }
    }
    
    /**
     * 绘制渐变圆角描边的Drawable
     */
    class GradientBorderDrawable(
        private val cornerRadius: Float,
        private val borderWidth: Float
    ) : android.graphics.drawable.Drawable() {
        
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Top and bottom stop colors of the vertical gradient built in draw().
         */
        private val borderColors = intArrayOf(
            Color.parseColor("#FFFBED"),
            Color.parseColor("#FF9F52")
        )
        
        override fun draw(canvas: Canvas) {
            // 内发光效果：将描边绘制在背景边缘的内侧
            // 描边向内缩进borderWidth/2，这样描边的外边缘正好对齐边界
            val halfWidth = borderWidth / 2
            // A stroke is centered on its path, so insetting by half the width keeps the whole
            // stroke inside bounds: with a 3px border the rect is inset 1.5px on each side and the
            // stroke covers the outer 3px.
            val rectF = RectF(
                bounds.left + halfWidth,
                bounds.top + halfWidth,
                bounds.right - halfWidth,
                bounds.bottom - halfWidth
            )
            // 创建垂直方向的渐变（上到下）
            val gradient = android.graphics.LinearGradient(
                0f, 0f,
                0f, bounds.height().toFloat(),
                borderColors,
                floatArrayOf(0f, 1f),
                android.graphics.Shader.TileMode.CLAMP
            )
            // The shader is rebuilt on every draw from the current height, running from y=0 to
            // bounds.height() with CLAMP, so a resize is picked up without extra state.
            paint.shader = gradient
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)
        }
        
        override fun setAlpha(alpha: Int) {
            // Alpha and color filter go straight to the paint, so they apply on the next draw
            // together with the shader.
            paint.alpha = alpha
        }
        
        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
            paint.colorFilter = colorFilter
        }
        
        /**
         * Reports TRANSLUCENT because only a thin stroke is drawn and the rest of the bounds stays
         * transparent.
         */
        @Deprecated("Deprecated in Drawable")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }
    
    /**
     * 自定义TextView，实现描边渐变和文本填充渐变效果
     */
    class StrokeGradientTextView : TextView {
        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: android.util.AttributeSet?) : super(context, attrs)
        constructor(context: Context, attrs: android.util.AttributeSet?, defStyleAttr: Int) : 
            super(context, attrs, defStyleAttr)
        
        // 描边层：三个渐变色
        private val strokeColor1 = Color.parseColor("#BF1907") // 0%
        private val strokeColor2 = Color.parseColor("#B5150F") // 50%
        private val strokeColor3 = Color.parseColor("#950001") // 100%
        
        // 内描边层：三个渐变色
        private val strokeColor21 = Color.parseColor("#FFFFFF") // 0%
        private val strokeColor22 = Color.parseColor("#FFE74C") // 50%
        private val strokeColor23 = Color.parseColor("#FFBE6D") // 100%
        
        // 文本填充层：四个渐变色（微光渐变效果）
        private val textColor1 = Color.parseColor("#FFF17A") // 0% - 顶部亮黄
        private val textColor2 = Color.parseColor("#FBC959") // 50%
        private val textColor3 = Color.parseColor("#EF5F00") // 90% - 下部偏橙
        private val textColor4 = Color.parseColor("#F9BE4F") // 100%
        
        /**
         * Widths in dp, turned into pixels in onDraw; the outer 4dp stroke is wider than the 1dp
         * inner one, so the first pass leaves a rim the second pass does not cover.
         */
        private val strokeWidth = 4f // 描边宽度
        private val strokeWidth2 = 1f
        
        /**
         * Draws the same text three times with TextView's own paint, changing shader and style
         * between passes; each pass paints over the one before, so what stays visible is the wide
         * outer rim, a narrow inner rim and the gradient fill.
         */
        public override fun onDraw(canvas: android.graphics.Canvas) {
            val save = canvas.save()
            
            // 第一层：绘制外描边（渐变色）
            paint.style = Paint.Style.FILL_AND_STROKE
            // FILL_AND_STROKE with a wide stroke thickens each glyph by half the stroke on every
            // side, which forms the outer rim.
            paint.strokeWidth = dpToPx(strokeWidth)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            
            // 创建描边渐变shader
            val strokeGradient = android.graphics.LinearGradient(
                0f, 0f, 0f, textSize,
                intArrayOf(strokeColor1, strokeColor2, strokeColor3),
                floatArrayOf(0f, 0.5f, 1f),
                android.graphics.Shader.TileMode.CLAMP
            )
            // The gradient runs from y 0 to textSize in canvas coordinates, textSize being in
            // pixels; CLAMP holds the end colors beyond that range.
            paint.shader = strokeGradient
            
            // 绘制描边（在原文字上绘制，形成外描边效果）
            super.onDraw(canvas)
            
            // 绘制内描边（渐变色）
            paint.style = Paint.Style.FILL_AND_STROKE
            // The much narrower stroke makes this pass cover all but the outer rim of the first
            // one.
            paint.strokeWidth = dpToPx(strokeWidth2)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            val strokeGradient2 = android.graphics.LinearGradient(
                0f, 0f, 0f, textSize,
                intArrayOf(strokeColor21, strokeColor22, strokeColor23),
                floatArrayOf(0f, 0.5f, 1f),
                android.graphics.Shader.TileMode.CLAMP
            )
            paint.shader = strokeGradient2
            super.onDraw(canvas)

            // 第二层：绘制文本填充（微光渐变效果 - 顶到底 #FFF17A → #FBC959 → #EF5F00 → #F9BE4F）
            // 四个节点，位置分别为 0、0.5、0.9、1
            val fillGradient = android.graphics.LinearGradient(
                0f, 0f,
                0f, textSize,
                intArrayOf(textColor1, textColor2, textColor3, textColor4),
                floatArrayOf(0f, 0.5f, 0.9f, 1f),
                android.graphics.Shader.TileMode.CLAMP
            )
            paint.shader = fillGradient
            // Plain FILL draws the glyphs at their normal size, covering the middle of both rims.
            paint.style = Paint.Style.FILL
            
            super.onDraw(canvas)
            
            // Restoring affects only the canvas matrix and clip; the paint keeps the fill settings
            // until the next onDraw, which sets style, width and shader again for each pass.
            canvas.restoreToCount(save)
        }
        
        private fun dpToPx(dp: Float): Float {
            // Returns an unrounded float with 0.5 added: at density 3, 4dp gives 12.5px and 1dp
            // gives 3.5px.
            return dp * context.resources.displayMetrics.density + 0.5f
        }
    }
}
