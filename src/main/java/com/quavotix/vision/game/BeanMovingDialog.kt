/*
 * Builds and plays a short reward overlay inside the activity's dialog container: a dimmed
 * backdrop, a pill-shaped total-score label near the top-left, and a centred light and bean image
 * that fly into that label. show() does all view work on the UI thread and rebuilds the container
 * from scratch on each call. It then hands the bean container, light and score label to
 * startBeanMovingAnimation, which runs three 1500 ms animators in parallel. Those animators are
 * kept in fields so a later show() or cancelAnimations() can stop them. A delayed handler message
 * tagged with this instance hides the container 1800 ms after each show().
 */
package com.quavotix.vision.game

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.HandlerCompat

/**
 * Holds one set of animators per instance; each show() replaces them, so one instance drives a
 * single running animation at a time.
 */
class BeanMovingDialog(private val activity: TrainingActivity) {
    
    /**
     * Set by startBeanMovingAnimation and cleared by cancelAnimations; the three animator fields
     * are replaced together.
     */
    private var scaleAnimator: ValueAnimator? = null
    private var positionAnimator: ValueAnimator? = null
    private var glowAnimator: ValueAnimator? = null
    
    /**
     * 显示豆子移动动画对话框
     * @param addScore 增加的分数（未使用）
     * @param totalScore 总分数（显示在左上角）
     */
    fun show(addScore: Int, totalScore: Int) {
        // View creation and mutation are posted to the UI thread, so show() may be called from any
        // thread; when called off the UI thread the body runs after show() returns.
        activity.runOnUiThread {
            // Clearing the container first keeps repeated calls from stacking overlays; views from
            // the previous call are discarded before the new ones are built.
            activity.dialogContainer?.removeAllViews()
            activity.dialogContainer?.visibility = View.VISIBLE

            // 1. 半透明黑色背景 (Backdrop)
            val backdrop = View(activity).apply {
                setBackgroundColor(Color.parseColor("#80000000"))
            }
            // Added first so it sits beneath every later child and covers the whole container.
            activity.dialogContainer?.addView(backdrop, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ))

            // 2. 左上角分数显示
            val scoreContainer = RelativeLayout(activity).apply {
                // Position: top-14, left-58
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    activity.dpToPx(34)
                ).apply {
                    // These margins put the label's 34dp-high row 14dp from the top and 58dp from
                    // the left; startBeanMovingAnimation uses the same numbers to aim the bean at
                    // the icon's centre, so both places must change together.
                    topMargin = activity.dpToPx(14)
                    leftMargin = activity.dpToPx(58)
                }
            }
            activity.dialogContainer?.addView(scoreContainer)

            // 2.1 背景 (Pill)
            val pillBg = View(activity)
            val pillParams = RelativeLayout.LayoutParams(
                activity.dpToPx(82),
                activity.dpToPx(26)
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            pillBg.layoutParams = pillParams
            
            val bgDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = activity.dpToPx(26).toFloat()
                // Color: #3DFFF7BF
                setColor(Color.parseColor("#3DFFF7BF"))
            }
            pillBg.setBackground(bgDrawable)
            scoreContainer.addView(pillBg)

            // 2.2 边框 (Border)
            // We need a custom drawable for gradient border
            val borderDrawable = GradientBorderDrawable(
                activity.dpToPx(26).toFloat(),
                activity.dpToPx(1).toFloat()
            )
            // Laid over the pill background with the same size and centring rule so the gradient
            // stroke traces the pill's outline.
            val borderView = View(activity)
            // Match background size
            val borderParams = RelativeLayout.LayoutParams(
                activity.dpToPx(82),
                activity.dpToPx(26)
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            borderView.layoutParams = borderParams
            borderView.setBackground(borderDrawable)
            borderView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            scoreContainer.addView(borderView)

            // 2.3 图标 (Icon)
            val scoreIcon = ImageView(activity)
            // A null resource leaves the icon empty and any exception is swallowed, so the label
            // still shows its text without an icon.
            try {
                val scoreIconDrawable = activity.getDrawableResource("vision_bean_score_icon")
                if (scoreIconDrawable != null) {
                    scoreIcon.setImageDrawable(scoreIconDrawable)
                }
            } catch (e: Exception) {
            }
            scoreIcon.layoutParams = RelativeLayout.LayoutParams(
                activity.dpToPx(34),
                activity.dpToPx(34)
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            scoreContainer.addView(scoreIcon)

            // 2.4 文本 (Text)
            val scoreText = TextView(activity).apply {
                // Values from 10000 upward are shown in units of ten thousand with a trailing w;
                // see formatScore.
                text = formatScore(totalScore)
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(null, android.graphics.Typeface.BOLD)
                // Alignment: Left
                gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
            }
            // TextParams: Left of Icon + Icon Width
            val textParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The 34dp left margin starts the text at the icon's right edge, inside the 82dp
                // pill.
                addRule(RelativeLayout.CENTER_VERTICAL)
                // Icon width is 34dp
                leftMargin = activity.dpToPx(34)
            }
            scoreText.layoutParams = textParams
            scoreContainer.addView(scoreText)

            // 3. 灯光效果 (Light)
            // Position: centered, size 145
            val lightView = ImageView(activity)
            // Unlike the score icon, the light falls back to a translucent white fill both when
            // the resource is null and when the lookup throws, so the glow animation still has
            // something visible to fade.
            try {
                val lightDrawable = activity.getDrawableResource("vision_bean_dialog_light")
                if (lightDrawable != null) {
                    lightView.setImageDrawable(lightDrawable)
                } else {
                    // Fallback
                    lightView.setBackgroundColor(Color.parseColor("#33FFFFFF"))
                }
            } catch (e: Exception) {
                lightView.setBackgroundColor(Color.parseColor("#33FFFFFF"))
            }
            val lightParams = RelativeLayout.LayoutParams(
                activity.dpToPx(145),
                activity.dpToPx(145)
            ).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            // Added before the bean container, so the light is drawn behind the bean.
            activity.dialogContainer?.addView(lightView, lightParams)
            
            // 4. 中心的豆子容器 (Bean Container)
            // Position: centered, size 150
            val beanContainer = RelativeLayout(activity).apply {
                // CENTER_IN_PARENT only sets the initial layout; the position animator overrides
                // it on every frame by setting x and y.
                layoutParams = RelativeLayout.LayoutParams(
                    activity.dpToPx(150),
                    activity.dpToPx(150)
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }
            activity.dialogContainer?.addView(beanContainer)

            // 4.1 豆子背景边框
            val bgBorder = ImageView(activity)
            try {
                val drawable = activity.getDrawableResource("vision_bean_bg_border")
                if (drawable != null) {
                    bgBorder.setImageDrawable(drawable)
                } else {
                    bgBorder.setBackgroundColor(Color.parseColor("#FFD700"))
                }
            } catch (e: Exception) {
                bgBorder.setBackgroundColor(Color.parseColor("#FFD700"))
            }
            // The three 145dp layers stack in add order inside the 150dp container: border at the
            // back, bean in the middle, top border in front; they have no positioning rule, so
            // they sit at the container's top-left.
            beanContainer.addView(bgBorder, RelativeLayout.LayoutParams(
                activity.dpToPx(145),
                activity.dpToPx(145)
            ))

            // 4.2 豆子图标
            val beanIcon = ImageView(activity)
            try {
                val beanIconDrawable = activity.getDrawableResource("vision_bean")
                if (beanIconDrawable != null) {
                    beanIcon.setImageDrawable(beanIconDrawable)
                } else {
                    // 如果资源不存在，使用默认颜色
                    beanIcon.setBackgroundColor(Color.YELLOW)
                }
            } catch (e: Exception) {
                // 如果资源不存在，使用默认颜色
                beanIcon.setBackgroundColor(Color.YELLOW)
            }
            beanContainer.addView(beanIcon, RelativeLayout.LayoutParams(
                activity.dpToPx(145),
                activity.dpToPx(145)
            ))

            // 4.3 顶部渐变边框
            val topBorder = ImageView(activity)
            try {
                val drawable = activity.getDrawableResource("vision_bean_top_border")
                if (drawable != null) {
                    topBorder.setImageDrawable(drawable)
                } else {
                    // Fallback
                    topBorder.setBackgroundColor(Color.parseColor("#FFFF00"))
                }
            } catch (e: Exception) {
                topBorder.setBackgroundColor(Color.parseColor("#FFFF00"))
            }
            beanContainer.addView(topBorder, RelativeLayout.LayoutParams(
                activity.dpToPx(145),
                activity.dpToPx(145)
            ))
            
            // 启动豆子移动动画（同时移动和缩小）
            startBeanMovingAnimation(
                beanContainer, 
                lightView, 
                scoreContainer
            )
            
            // 1800ms后隐藏弹窗；上一次show()尚未执行的隐藏先取消
            activity.handler.removeCallbacksAndMessages(this@BeanMovingDialog)
            // The token is this instance, which lets the preceding removeCallbacksAndMessages
            // cancel only this dialog's pending hide. The 1800 ms delay leaves the overlay visible
            // for 300 ms after the 1500 ms animations end.
            HandlerCompat.postDelayed(activity.handler, {
                activity.dialogContainer?.visibility = View.GONE
            }, this@BeanMovingDialog, 1800)
        }
    }
    
    /**
     * Draws a rounded-rectangle outline whose stroke shifts vertically between two fixed colours;
     * it has no fill, so the pill background beneath shows through.
     */
    class GradientBorderDrawable(
        private val cornerRadius: Float,
        private val borderWidth: Float
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val borderColors = intArrayOf(
            Color.parseColor("#FFFBED"),
            Color.parseColor("#FF9F52")
        )
        
        override fun draw(canvas: Canvas) {
            // The stroke is centred on the path, so insetting by half the stroke width keeps it
            // inside the bounds; a 1dp border at density 3 is a 3 px stroke inset 1.5 px on each
            // side.
            val rect = RectF(
                bounds.left + borderWidth / 2,
                bounds.top + borderWidth / 2,
                bounds.right - borderWidth / 2,
                bounds.bottom - borderWidth / 2
            )
            
            // The gradient runs from y 0 to the bounds height, which matches the view's
            // coordinates when the drawable fills its view; a new shader is built on each draw so
            // it follows any bounds change.
            val shader = LinearGradient(
                0f, 0f, 0f, bounds.height().toFloat(),
                borderColors, floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
            paint.shader = shader
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        /**
         * Reported as translucent because the outline leaves the interior and corners uncovered.
         */
        override fun getOpacity(): Int {
            return PixelFormat.TRANSLUCENT
        }
    }
    
    /**
     * Numbers below 10000 are shown as they are; larger ones are divided by 10000 and truncated,
     * not rounded, to one decimal. For example, 15678 becomes 1.5678, then 15.678 truncated to 15,
     * giving 1.5w, and 123456 gives 12.3w.
     */
    private fun formatScore(score: Int): String {
        return if (score >= 10000) {
            val wan = score / 10000.0
            if (wan >= 10) {
                val truncated = (wan * 10).toInt() / 10.0
                // Scores of one million or more are capped at 99.9w.
                if (truncated >= 100) "99.9w" else String.format("%.1fw", truncated)
            } else {
                val truncated = (wan * 10).toInt() / 10.0
                if (truncated >= 9.95) "9.9w" else String.format("%.1fw", truncated)
            }
        } else score.toString()
    }
    
    /**
     * Animates the bean container's scale and position and the light's alpha in parallel, each for
     * 1500 ms with the same interpolator. As a result, the bean reaches the score icon just as it
     * has shrunk back to 0.3 and the light has faded out.
     */
    private fun startBeanMovingAnimation(
        beanContainer: RelativeLayout, 
        lightView: ImageView,
        scoreContainer: RelativeLayout
    ) {
        val metrics: DisplayMetrics = activity.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        
        // 0. 启动缩放动画 (0.3 -> 1.0 -> 0.3)
        scaleAnimator?.cancel()
        // With three keyframes the scale reaches 1.0 at the midpoint, so the bean peaks at full
        // size halfway through. Scaling pivots on the view centre by default, which keeps that
        // centre on the path computed below.
        scaleAnimator = ValueAnimator.ofFloat(
            0.3f, 1.0f, 0.3f
        ).apply {
            duration = 1500
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val scale = animation.animatedValue as Float
                beanContainer.scaleX = scale
                beanContainer.scaleY = scale
            }
            start()
        }

        // 1. 启动位置移动动画 (中心 -> 左上角)
        // 目标: 分数标签位置 (left 58dp, top 14dp)
        
        // Stop previous if needed (though new animator replaces it)
        positionAnimator?.cancel()

        // 起始位置 (绝对坐标)
        // 容器大小 150dp, 居中 -> 左上角坐标
        val halfContainerSize = activity.dpToPx(75)
        // These coordinates come from the display size, so they match the container's layout only
        // when the dialog container starts at the display's top-left; a 1080 px-wide display at
        // density 3 gives startX = 540 - 225 = 315.
        val startX = (screenWidth / 2) - halfContainerSize
        val startY = (screenHeight / 2) - halfContainerSize
        
        // 终点位置 (绝对坐标)
        // 计算终点：让豆子容器中心移动到分数图标（34dp）的中心
        val endX = activity.dpToPx(58) - halfContainerSize + activity.dpToPx(17)
        // Moves the container's centre (75dp in from its corner) onto the centre of the 34dp icon
        // at left 58dp, top 14dp; at density 3, endX = 174 - 225 + 51 = 0 and endY = 42 - 225 + 51
        // = -132, so the container ends partly above the top edge.
        val endY = activity.dpToPx(14) - halfContainerSize + activity.dpToPx(17)
        
        val startPoint = PointF(startX.toFloat(), startY.toFloat())
        val endPoint = PointF(endX.toFloat(), endY.toFloat())
        
        // The evaluator interpolates linearly and reads the captured endPoint instead of its third
        // argument, which holds the same point; the interpolator has already shaped the fraction,
        // so at a fraction of 0.5 the bean is at the midpoint of the straight line.
        positionAnimator = ValueAnimator.ofObject(
            TypeEvaluator<PointF> { fraction, startValue, _ ->
                PointF(
                    startValue.x + (endPoint.x - startValue.x) * fraction,
                    startValue.y + fraction * (endPoint.y - startValue.y)
                )
            },
            startPoint, endPoint
        ).apply {
            duration = 1500
            interpolator = AccelerateDecelerateInterpolator()
            // Setting x and y changes the view's translation, not its layout, so each frame
            // overrides the centring rule without a relayout.
            addUpdateListener { animation ->
                val pos = animation.animatedValue as PointF
                beanContainer.x = pos.x
                beanContainer.y = pos.y
            }
            start()
        }
        
        // 2. 启动灯光渐变动画 (0 -> 1 -> 0)
        
        // Stop previous if needed (though new animator replaces it)
        glowAnimator?.cancel()

        // The light goes from invisible to fully opaque at 750 ms and back to invisible by 1500
        // ms.
        glowAnimator = ValueAnimator.ofFloat(0f, 1f, 0f).apply {
            duration = 1500
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val alpha = animation.animatedValue as Float
                lightView.alpha = alpha
            }
            start()
        }
    }
    
    /**
     * 停止所有动画并清理资源
     */
    fun cancelAnimations() {
        // Cancelling leaves each view at its last animated value; the fields are then cleared so a
        // later show() starts with new animators.
        scaleAnimator?.cancel()
        positionAnimator?.cancel()
        glowAnimator?.cancel()
        scaleAnimator = null
        positionAnimator = null
        glowAnimator = null
    }
}
