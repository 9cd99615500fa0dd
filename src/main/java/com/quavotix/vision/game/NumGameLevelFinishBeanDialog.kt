/*
 * Builds and shows a level-complete reward popup inside the activity's dialogContainer, entirely
 * in code. It adds a dim overlay that does not close the dialog on tap, a pill with the formatted
 * total score, a glow image, and a centred 300x320dp panel holding the badge, ribbon, earned
 * amount and two buttons. show does all view work on the UI thread and clears the container first,
 * then starts two 2-second animators whose handles stay in fields. Either button runs dismiss,
 * which clears and hides the container and cancels the animators, before calling its callback. Two
 * nested classes draw the pill's gradient border and the layered stroked score text.
 */
package com.quavotix.vision.game

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * NumGameLevelFinishBeanDialog - 关卡完成对话框
 *
 * 显示游戏关卡完成时的对话框，包含总分显示、光效背景、奖章图片、彩带、
 * 本关获得文字、获得的豆币数、再来一次按钮和下一关按钮
 *
 * 样式：
 * - 蒙层：rgba(0,0,0,0.5) 黑色半透明（全屏，点击不关闭）
 * - 模态框：300x320，居中
 * - 按钮：再来一次（半透明黑色背景，白色字体），下一关（#FFD500 -> #FFA500渐变背景，白色字体）
 */
class NumGameLevelFinishBeanDialog(private val activity: TrainingActivity) {
    
    // 动画相关
    private var scaleAnimator: ValueAnimator? = null  // 缩放动画
    /**
     * Both animators are kept so that a later show, dismiss or cancelAnimations call can cancel
     * them; while they run, their listeners keep references to the views they change.
     */
    private var glowAnimator: ValueAnimator? = null   // 发光效果动画
    
    /**
     * 显示游戏成功对话框，包含金币数和按钮
     * @param addScore 本关获得的豆币数
     * @param totalScore 总豆币数
     * @param showText 是否显示"本关获得"文字
     * @param onRestart 再来一次按钮点击回调
     * @param onNext 下一关按钮点击回调
     */
    fun show(
        addScore: Int,
        totalScore: Int,
        showText: Boolean = true,
        onRestart: () -> Unit,
        onNext: () -> Unit
    ) {
        // Every view is built inside runOnUiThread, so show may be called from any thread; when
        // called off the UI thread, the build is posted and happens after show returns.
        activity.runOnUiThread {
            // 显示游戏关卡成功对话框，包含金币数和按钮
            activity.dialogContainer?.removeAllViews()
            activity.dialogContainer?.visibility = View.VISIBLE
            
            // 1. 全屏黑色蒙层
            val overlay = View(activity)
            overlay.setBackgroundColor(Color.parseColor("#80000000")) // rgba(0,0,0,0.5)
            // The empty listener makes the overlay clickable, so it consumes taps before they
            // reach views under the container, without closing the dialog.
            overlay.setOnClickListener {
                // 点击蒙层不关闭
            }
            val overlayParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Children are added in drawing order: the overlay at the bottom, then the score pill,
            // the glow image and finally the main panel on top.
            activity.dialogContainer?.addView(overlay, overlayParams)
            
            // 2. 金币显示区域
            val goldTitleHeight = activity.dpToPx(34)  // 标题高度（豆币图标大小）
            val goldTitleContainer = RelativeLayout(activity)
            // The pill sits 14dp down and 58dp in from the container's top-left corner; its 34dp
            // height matches the bean icon, and the 26dp background is centred vertically inside
            // it.
            val goldTitleParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                goldTitleHeight
            ).apply {
                topMargin = activity.dpToPx(14)
                leftMargin = activity.dpToPx(58)
            }
            activity.dialogContainer?.addView(goldTitleContainer, goldTitleParams)
            // 2.1 背景（半透明底色，不带边框）
            val bgLayer = View(activity)
            val bgParams = RelativeLayout.LayoutParams(
                activity.dpToPx(82),  // 背景宽度，固定
                activity.dpToPx(26)   // 背景高度，固定
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            bgLayer.layoutParams = bgParams
            val bgDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // A 26dp radius on a 26dp-high rectangle is more than half the height, so both
                // ends come out fully rounded into a pill.
                cornerRadius = activity.dpToPx(26).toFloat()
                setColor(Color.parseColor("#3DFFF7BF")) // transparency 24%
            }
            bgLayer.background = bgDrawable
            goldTitleContainer.addView(bgLayer)
            
            // 2.2 渐变边框（使用自定义Drawable实现）
            val borderDrawable = GradientBorderDrawable(
                cornerRadius = activity.dpToPx(26).toFloat(),
                borderWidth = activity.dpToPx(1).toFloat()
            )
            val borderView = View(activity)
            // The border view reuses the very same LayoutParams object as the background, so both
            // get the identical 82x26dp vertically centred box and the border traces the fill
            // exactly.
            borderView.layoutParams = bgParams
            borderView.background = borderDrawable
            borderView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            goldTitleContainer.addView(borderView)
            
            // 2.3 豆子图标（独立，左对齐在背景左边）
            val beanIcon = ImageView(activity)
            // A missing or failing icon lookup is swallowed, which leaves the ImageView empty
            // while the rest of the dialog still builds.
            try {
                val scoreIconDrawable = activity.getDrawableResource("vision_bean_score_icon")
                if (scoreIconDrawable != null) {
                    beanIcon.setImageDrawable(scoreIconDrawable)
                }
            } catch (e: Exception) {
            }

            val beanSize = activity.dpToPx(34)
            // With no horizontal rule, the icon sits at the container's left edge and overlaps the
            // left end of the 82dp pill.
            val beanParams = RelativeLayout.LayoutParams(beanSize, beanSize).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }

            beanIcon.layoutParams = beanParams
            goldTitleContainer.addView(beanIcon)

            // 2.4 金币数文字
            val goldText = TextView(activity).apply {
                text = formatScore(totalScore)
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }

            val goldTextParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                // The 34dp left margin equals the icon width, so the number starts just right of
                // the icon.
                leftMargin = activity.dpToPx(34) // 为数字给出距离
            }
            goldText.layoutParams = goldTextParams
            goldTitleContainer.addView(goldText)
            
            // 3. 光效背景
            val lightView = ImageView(activity)
            try {
                val lightDrawable = activity.getDrawableResource("vision_bean_game_success_dialog_light")

                // If the glow image is unavailable, a translucent white square stands in its
                // place, so the glow animator still has a view to fade.
                if (lightDrawable != null) {
                    lightView.setImageDrawable(lightDrawable)
                } else {
                    lightView.setBackgroundColor(Color.parseColor("#33FFFFFF")) // 兜底背景
                }
            } catch (e: Exception) {
                lightView.setBackgroundColor(Color.parseColor("#33FFFFFF")) // 兜底背景
            }
            val lightSizePx = activity.dpToPx(230)
            val lightParams = RelativeLayout.LayoutParams(
                lightSizePx,
                lightSizePx
            ).apply {
                // The 230dp glow square is centred in the whole container; the main panel is also
                // centred, so the glow sits directly behind the badge.
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            activity.dialogContainer?.addView(lightView, lightParams)

            // 4. 主容器（模态框）- 固定为 300x320
            val mainContainerHeight = activity.dpToPx(320)
            val mainContainerWidth = activity.dpToPx(300)
            // The panel is fixed at 300x320dp and centred; it is the view that the scale animation
            // enlarges and shrinks.
            val mainContainerParams = RelativeLayout.LayoutParams(
                mainContainerWidth,
                mainContainerHeight
            ).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            val mainContainer = RelativeLayout(activity)
            activity.dialogContainer?.addView(mainContainer, mainContainerParams)
            
            // 5. 奖章图片
            val badgeView = ImageView(activity)
            try {
                // 尝试加载奖章图标，支持多种资源名
                var badgeDrawable = activity.getDrawableResource("vision_bean_train_over")
                // Two resource names are tried in order, and the second is used only when the
                // first yields null.
                if (badgeDrawable == null) {
                    // 兜底尝试旧名称
                    badgeDrawable = activity.getDrawableResource("vision_bean_game_success")
                }
                if (badgeDrawable != null) {
                    badgeView.setImageDrawable(badgeDrawable)
                }
            } catch (e: Exception) {
            }
            val badgeSizePx = activity.dpToPx(230)
            val badgeHeight = activity.dpToPx(150)
            // The 230x150dp badge is centred both ways inside the 300x320dp panel.
            val badgeParams = RelativeLayout.LayoutParams(
                badgeSizePx,
                badgeHeight
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            mainContainer.addView(badgeView, badgeParams)

            // 6. 彩带图片
            val ribbonView = ImageView(activity)
            try {
                var ribbonDrawable = activity.getDrawableResource("vision_bean_train_over_color_ribbon")
                if (ribbonDrawable == null) {
                    // 兜底尝试旧名称
                    ribbonDrawable = activity.getDrawableResource("vision_bean_game_success_dialog_color_ribbon")
                }
                if (ribbonDrawable != null) {
                    ribbonView.setImageDrawable(ribbonDrawable)
                }
            } catch (e: Exception) {
            }
            val ribbonSizePx = activity.dpToPx(230)
            val ribbonParams = RelativeLayout.LayoutParams(
                ribbonSizePx,
                ribbonSizePx
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                // The negative 30dp top margin places the top of the 230dp ribbon 30dp above the
                // panel's top edge.
                topMargin = activity.dpToPx(-30)
            }
            mainContainer.addView(ribbonView, ribbonParams)
            
            // 7. 底部组件（本关获得、豆币数和按钮，纵向排列）

            val bottomComponentsContainer = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
            val bottomComponentsParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Aligned to the panel's bottom, this full-width column stacks the optional hint,
                // the reward row and the button row, each centred horizontally.
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            mainContainer.addView(bottomComponentsContainer, bottomComponentsParams)
            
            // 7.0 文字提示"本关获得"，showText为true时显示

            if (showText) {

                // The hint is added only when showText is true; otherwise the reward row is the
                // column's first child.
                val textHint = TextView(activity).apply {
                    text = "本关获得"
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                }
                bottomComponentsContainer.addView(textHint)
            }

            
            // 7.0.1 豆币组合：豆币图标+数字

            val rewardPanel = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val rewardPanelParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            bottomComponentsContainer.addView(rewardPanel, rewardPanelParams)

            
            // 7.0.2 豆币图标（与金币显示区域一致）
            val rewardBeanIcon = ImageView(activity)
            try {
                val rewardScoreIcon = activity.getDrawableResource("vision_bean_score_icon")
                if (rewardScoreIcon != null) {
                    rewardBeanIcon.setImageDrawable(rewardScoreIcon)
                }
            } catch (_: Exception) {}

            val rewardBeanIconParams = LinearLayout.LayoutParams(
                activity.dpToPx(30),
                activity.dpToPx(30)
            ).apply {
                // The 4dp margin on every side of the 30dp icon makes it take 38dp of the row's
                // width.
                setMargins(activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(4))
            }
            rewardPanel.addView(rewardBeanIcon, rewardBeanIconParams)

            
            // 7.0.3 数字文本：描边渐变文字
            val rewardScoreText = StrokeGradientTextView(activity).apply {
                // Unlike the pill's total, the earned amount is not passed through formatScore, so
                // 12345 shows as +12345 and zero shows as +0.
                text = "+$addScore"
                textSize = 27f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            rewardPanel.addView(rewardScoreText)

            
            // 7.1 按钮容器（再来一次和下一关，水平排列）

            val buttonContainer = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            val buttonContainerParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // The 10dp top margin separates the button row from the reward row above it.
                topMargin = activity.dpToPx(10)
            }
            bottomComponentsContainer.addView(buttonContainer, buttonContainerParams)
            
            // 再来一次按钮（半透明黑色背景，白色字体，无边框）

            val playAgainButton = TextView(activity).apply {
                text = "再来一次"
                textSize = 14f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(
                    activity.dpToPx(15),
                    activity.dpToPx(8),
                    activity.dpToPx(15),
                    activity.dpToPx(8)
                )
                val drawable = GradientDrawable().apply {
                    cornerRadius = activity.dpToPx(20).toFloat()
                    setColor(Color.parseColor("#80000000")) // #000000，opacity 50%
                }
                background = drawable
                // dismiss runs before onRestart, so the callback starts with the container already
                // empty and hidden and the animators cancelled; any views the callback then adds
                // to the container are not wiped by this dismissal.
                setOnClickListener {

                    dismiss()  // 关闭对话框
                    onRestart()
                }
            }
            val playAgainParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // This margin leaves a 30dp gap between the buttons; the restart button takes its
                // size from its text plus 15dp by 8dp padding.
                rightMargin = activity.dpToPx(30)
            }
            buttonContainer.addView(playAgainButton, playAgainParams)
            
            // 下一关按钮（黄橙渐变背景，白色字体）

            val continueButton = TextView(activity).apply {
                text = "下一关"
                textSize = 14f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                val drawable = GradientDrawable().apply {
                    orientation = GradientDrawable.Orientation.LEFT_RIGHT // 从左到右
                    setColors(
                        intArrayOf(
                            Color.parseColor("#FFD500"), // 浅黄
                            Color.parseColor("#FFA500")  // 深橙
                        )
                    )
                    cornerRadius = activity.dpToPx(20).toFloat()
                }
                background = drawable
                // As with the restart button, the dialog is torn down before onNext runs.
                setOnClickListener {

                    dismiss()  // 关闭对话框
                    onNext()
                }
            }
            // Unlike the padded restart button, this one is fixed at 91x32dp with its label
            // centred.
            val continueButtonWidth = activity.dpToPx(91)
            val continueButtonParams = LinearLayout.LayoutParams(
                continueButtonWidth,  // 固定宽度
                activity.dpToPx(32)
            )
            buttonContainer.addView(continueButton, continueButtonParams)
            
            // 8. 启动游戏关卡成功动画效果

            startGameLevelSuccessAnimation(mainContainer, lightView)
        }
    }

    /**
     * 关闭对话框
     */
    private fun dismiss() {
        // Clearing and hiding the container also removes the overlay, so taps reach the activity
        // again; the animators are then cancelled so they stop updating detached views.
        activity.dialogContainer?.removeAllViews()
        activity.dialogContainer?.visibility = View.GONE
        
        // 取消游戏关卡成功动画效果
        cancelAnimations()
    }
    
    /**
     * 清理所有动画资源（公共方法，供activity调用）
     */
    fun cancelAnimations() {
        // Cancelling and then nulling the fields stops further updates and releases the animators,
        // and through their listeners the captured views; with nothing running, the null-safe
        // calls do nothing.
        scaleAnimator?.cancel()
        glowAnimator?.cancel()
        scaleAnimator = null
        glowAnimator = null
    }
    
    /**
     * 启动游戏关卡成功动画效果（放大缩小+发光）
     * @param mainContainer 主要对话框容器（用于放大缩小）
     * @param glowImageView 发光效果图片视图
     */
    private fun startGameLevelSuccessAnimation(mainContainer: RelativeLayout, glowImageView: ImageView) {
        // 取消之前的动画
        scaleAnimator?.cancel()
        
        // 1. 放大到缩小动画（0.3 -> 1.2 -> 0.8 -> 1.0）
        scaleAnimator = ValueAnimator.ofFloat(0.3f, 1.2f, 0.8f, 1.0f).apply {
            // Over 2000ms the four keyframes are spaced evenly across the interpolated fraction.
            // The panel grows from 0.3 to 1.2, drops to 0.8 and settles at 1.0, and the
            // ease-in-out interpolator makes the start and end move slower than the middle.
            this.duration = 2000L  // 2s
            this.interpolator = AccelerateDecelerateInterpolator()  // 缓入缓出
            
            addUpdateListener { animator ->
                val scale = animator.animatedValue as Float
                // 缩放主要对话框
                mainContainer.scaleX = scale
                // Both axes get the same value, so the panel scales evenly about its default
                // centre pivot.
                mainContainer.scaleY = scale
            }
            
            // The previous scale animator was cancelled just before this, so only one scale
            // animator drives the panel at a time.
            start()
        }
        
        // 2. 发光效果动画（渐显后稍微变暗）
        glowAnimator?.cancel()
        // The glow fades in from 0 to full opacity over the first third, holds through the middle
        // third and dims to 0.6, where it stays after the animator ends.
        glowAnimator = ValueAnimator.ofFloat(0f, 1f, 1f, 0.6f).apply {
            this.duration = 2000L
            this.interpolator = AccelerateDecelerateInterpolator()
            
            addUpdateListener { animator ->
                val alpha = animator.animatedValue as Float
                // 更新发光效果的透明度
                glowImageView.alpha = alpha
            }
            
            start()
        }
    }
    
    /**
     * 自定义渐变边框Drawable
     * 实现方法：从上到下渐变边框，从#FFFBED到#FF9F52
     */
    class GradientBorderDrawable(
        private val cornerRadius: Float,
        private val borderWidth: Float
    ) : android.graphics.drawable.Drawable() {
        
        /**
         * One paint is reused across draws, but its shader is rebuilt on each draw because the
         * gradient's height depends on the current bounds.
         */
        private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        private val borderColors = intArrayOf(
            Color.parseColor("#FFFBED"),
            Color.parseColor("#FF9F52")
        )
        
        override fun draw(canvas: android.graphics.Canvas) {
            // Insetting by half the stroke width keeps the stroke, which is centred on the path,
            // inside the bounds; for example, a 3px border on 246x78 bounds gives a path from 1.5
            // to 244.5 across and from 1.5 to 76.5 down.
            val rect = android.graphics.RectF(
                bounds.left + borderWidth / 2,
                bounds.top + borderWidth / 2,
                bounds.right - borderWidth / 2,
                bounds.bottom - borderWidth / 2
            )
            
            // 创建从上到下的线性渐变
            val gradient = android.graphics.LinearGradient(
                0f, 0f,
                0f, bounds.height().toFloat(),
                borderColors,
                floatArrayOf(0f, 1f),
                android.graphics.Shader.TileMode.CLAMP
            )
            
            // The gradient runs from y=0 to the bounds height, which lines up with the bounds when
            // they start at zero, as a view background's do; colours are clamped beyond that
            // range.
            paint.shader = gradient
            paint.style = android.graphics.Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }
        
        override fun setAlpha(alpha: Int) {
            // Alpha and colour filter are set on the shared paint, so they take effect on the next
            // draw.
            paint.alpha = alpha
        }
        
        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
            paint.colorFilter = colorFilter
        }
        
        /**
         * Reported as translucent because only a stroked outline is drawn and the inside stays
         * see-through.
         */
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }
    
    /**
     * 双层描边+渐变文字自定义View
     * - 最外层：红色渐变描边
     * - 中间层：白色到黄色渐变描边
     * - 填充：从上到下渐变（黄色 -> 橙色）
     */
    class StrokeGradientTextView : TextView {
        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: android.util.AttributeSet?) : super(context, attrs)
        constructor(context: Context, attrs: android.util.AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
        
        // 描边颜色和宽度（可调整）
        private val strokeColor1 = Color.parseColor("#BF1907")
        private val strokeColor2 = Color.parseColor("#B5150F")
        private val strokeColor3 = Color.parseColor("#950001")
        private val strokeColor21 = Color.parseColor("#FFFFFF")
        private val strokeColor22 = Color.parseColor("#FFE74C")
        private val strokeColor23 = Color.parseColor("#FFBE6D")
        private val textColor1 = Color.parseColor("#FFF17A")
        private val textColor2 = Color.parseColor("#FBC959")
        private val textColor3 = Color.parseColor("#EF5F00")
        private val textColor4 = Color.parseColor("#F9BE4F")

        /**
         * Both widths are in dp and are converted on every draw: 4dp for the outer red pass and
         * 1dp for the inner light pass.
         */
        private val strokeWidth = 4f
        private val strokeWidth2 = 1f
        
        private fun dpToPx(dp: Float): Float {
            // At density 3.0 this gives 4 x 3 + 0.5 = 12.5px for the outer width and 3.5px for the
            // inner width.
            return dp * context.resources.displayMetrics.density + 0.5f
        }
        
        /**
         * Draws the same text three times through TextView's own onDraw, restyling the shared text
         * paint before each pass. A thick red FILL_AND_STROKE pass is drawn first, then a thin
         * white-to-yellow FILL_AND_STROKE pass, then a plain gradient fill on top. Each later pass
         * covers the middle of the earlier ones, so the wider strokes remain visible as outlines.
         */
        public override fun onDraw(canvas: android.graphics.Canvas) {
            // 保存原始状态
            val saveCount = canvas.save()
            
            // 1. 先绘制最外层红色描边（最粗）
            paint.style = Paint.Style.FILL_AND_STROKE
            // FILL_AND_STROKE fills the glyphs and also strokes half the width outward, so at
            // density 3.0 this pass reaches about 6px beyond the glyph edges.
            paint.strokeWidth = dpToPx(strokeWidth)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            
            // 创建从上到下渐变（红色）
            val strokeGradient1 = LinearGradient(
                0f, 0f, 0f,
                this.textSize,
                intArrayOf(
                    strokeColor1,
                    strokeColor2,
                    strokeColor3
                ),
                floatArrayOf(0f, 0.5f, 1.0f),
                Shader.TileMode.CLAMP
            )
            // Each gradient runs from y=0 to y=textSize in view coordinates, from top to bottom,
            // with colours clamped beyond; textSize is already in pixels.
            paint.shader = strokeGradient1
            super.onDraw(canvas)
            
            // 2. 绘制中间层白色描边
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = dpToPx(strokeWidth2)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

            val strokeGradient2 = LinearGradient(
                0f, 0f, 0f,
                this.textSize,
                intArrayOf(strokeColor21, strokeColor22, strokeColor23),
                floatArrayOf(0f, 0.5f, 1.0f),
                Shader.TileMode.CLAMP
            )
            paint.shader = strokeGradient2
            super.onDraw(canvas)
            
            // 3. 绘制填充文字（渐变）
            val gradient = LinearGradient(
                0f, 0f, 0f,
                this.textSize,
                intArrayOf(
                    textColor1,
                    textColor2,
                    textColor3,
                    textColor4
                ),
                floatArrayOf(0f, 0.5f, 0.9f, 1.0f),
                Shader.TileMode.CLAMP
            )
            paint.shader = gradient
            paint.style = Paint.Style.FILL
            // This last pass fills only the glyph bodies with the four-stop yellow-to-orange
            // gradient, leaving the two strokes showing around them.
            super.onDraw(canvas)
            
            // 恢复原始状态
            canvas.restoreToCount(saveCount)
        }
    }
    
    /**
     * 格式化分数（支持万级显示，格式X.Xw）
     */
    private fun formatScore(score: Int): String {
        // Scores below 10000 are returned as plain digits. From 10000 up, the score is shown in
        // units of ten thousand with a w suffix, truncated to one decimal rather than rounded:
        // 19999 becomes 1.9999, then 19.999 truncates to 19, giving 1.9w.
        return when {
            score >= 10000 -> {
                val wanScore = score / 10000.0
                when {
                    wanScore >= 10.0 -> {
                        // 截断小数点，确保不四舍五入
                        val truncated = (wanScore * 10.0).toInt() / 10.0
                        when {
                            // From 1000000 up, the truncated value reaches 100.0, so the text is
                            // capped at 99.9w; for example, 123456 gives 12.3w and 2500000 gives
                            // 99.9w.
                            truncated >= 100.0 -> {
                                // 如果达到100w（截断后），显示99.9w
                                "99.9w"
                            }
                            else -> String.format("%.1fw", truncated) // 10.0w-99.9w
                        }
                    }
                    else -> {
                        // 截断小数点，确保不四舍五入
                        val truncated = (wanScore * 10.0).toInt() / 10.0
                        // 如果达到10w（截断后），显示9.9w
                        if (truncated >= 9.95) {
                            "9.9w"
                        } else {
                            // String.format uses the default locale, so the decimal separator
                            // follows the device's language settings.
                            String.format("%.1fw", truncated) // 1.0w-9.9w
                        }
                    }
                }
            }
            else -> score.toString()
        }
    }
}
