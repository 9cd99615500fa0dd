/*
 * Builds a level-success overlay inside the activity's dialog container: a dimmed backdrop, a
 * score pill showing the formatted total, a centered glow, and a celebration panel with a "+N"
 * row. show() does all view building on the UI thread, starts two 2000ms animators through
 * startGameLevelSuccessAnimation, and posts a delayed hide tagged with this dialog instance. The
 * animators live in fields, so a later show() or cancelAnimations() can stop them. The pill's
 * border is drawn by the nested drawable, and the "+N" text by the nested TextView subclass, which
 * draws its text three times with different gradient shaders.
 */
package com.quavotix.vision.game

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.HandlerCompat

/**
 * The activity supplies dialogContainer, handler, dpToPx and getDrawableResource. If
 * dialogContainer is null, every addView below is skipped, but the animators and the delayed hide
 * still run.
 */
class GameLevelSuccessDialog(private val activity: TrainingActivity) {
    
    /**
     * Kept so that the next animation start or cancelAnimations() can stop a running animator.
     * Both are null after cancelAnimations() and before the first show().
     */
    private var scaleAnimator: ValueAnimator? = null
    private var glowAnimator: ValueAnimator? = null
    
    // Scores from 10000 up are shown in units of 10000 ("w"), truncated to one decimal and capped.
    private fun formatScore(score: Int): String {
        return when {
            score >= 10000 -> {
                // Example: 123456 gives wan 12.3456.
                val wan = score / 10000.0
                if (wan >= 10) {
                    // Truncation, not rounding: 12.3456 * 10 = 123.456, toInt() gives 123, and 123
                    // / 10.0 = 12.3, so the result is "12.3w". A score of 1,000,000 truncates to
                    // 100.0 and is capped to "99.9w".
                    val truncated = ((wan * 10).toInt() / 10.0)
                    if (truncated >= 100) "99.9w" else String.format("%.1fw", truncated)
                } else {
                    // Example: 15999 gives 1.5999, which truncates to 1.5 and is shown as "1.5w".
                    // Scores below 10000, including negatives, skip to toString() unchanged.
                    val truncated = ((wan * 10).toInt() / 10.0)
                    if (truncated >= 9.95) "9.9w" else String.format("%.1fw", truncated)
                }
            }
            else -> score.toString()
        }
    }
    
    /**
     * Stops both animators wherever they are, so the panel keeps its current scale and the glow
     * keeps its current alpha. The delayed hide posted by show() is not removed here.
     */
    fun cancelAnimations() {
        scaleAnimator?.cancel()
        glowAnimator?.cancel()
        scaleAnimator = null
        glowAnimator = null
    }

    /**
     * addScore becomes the "+N" label and totalScore goes through formatScore into the pill. The
     * work is wrapped in runOnUiThread because it creates and attaches views, so callers on other
     * threads can use it.
     */
    fun show(addScore: Int, totalScore: Int) {
        activity.runOnUiThread {
            // Clearing first means repeated calls replace the previous overlay instead of stacking
            // new views on top of it.
            activity.dialogContainer?.removeAllViews()
            activity.dialogContainer?.visibility = View.VISIBLE
            
            // Added first, so this semi-transparent black layer draws beneath every later child of
            // the container.
            val backgroundOverlay = View(activity).apply {
                setBackgroundColor(Color.parseColor("#80000000"))
            }
            activity.dialogContainer?.addView(backgroundOverlay, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ))
            
            // The pill container is 34dp tall with wrap-content width. It is offset 14dp from the
            // top and 58dp from the left of the dialog container, not centered.
            val scoreContainer = RelativeLayout(activity)
            val scoreContainerHeight = activity.dpToPx(34)
            val scoreContainerParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                scoreContainerHeight
            ).apply {
                topMargin = activity.dpToPx(14)
                leftMargin = activity.dpToPx(58)
            }
            activity.dialogContainer?.addView(scoreContainer, scoreContainerParams)
            
            // An 82x26dp pill centered vertically in the 34dp container, leaving 4dp above and
            // below. Its 26dp corner radius is larger than half the height, so the ends come out
            // as semicircles.
            val scoreBackgroundView = View(activity).apply {
                val backgroundWidth = activity.dpToPx(82)
                val backgroundHeight = activity.dpToPx(26)
                val backgroundParams = RelativeLayout.LayoutParams(
                    backgroundWidth, 
                    backgroundHeight
                ).apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                layoutParams = backgroundParams
                
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = activity.dpToPx(26).toFloat()
                    setColor(Color.parseColor("#3DFFF7BF"))
                }
            }
            scoreContainer.addView(scoreBackgroundView)
            
            // Same size and position as the fill view. Because it is added after the fill, the
            // gradient stroke draws over the fill's edge.
            val scoreBorderView = View(activity).apply {
                val borderWidth = activity.dpToPx(82)
                val borderHeight = activity.dpToPx(26)
                val borderParams = RelativeLayout.LayoutParams(
                    borderWidth, 
                    borderHeight
                ).apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                layoutParams = borderParams
                
                val gradientDrawable = GradientBorderDrawable(
                    activity.dpToPx(26).toFloat(),
                    activity.dpToPx(1).toFloat()
                )
                background = gradientDrawable
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            scoreContainer.addView(scoreBorderView)
            
            // A 34dp icon matching the container's full height and sitting at its left edge. If
            // the lookup returns null or throws, it stays empty and the layout is unchanged.
            val scoreIcon = ImageView(activity).apply {
                try {
                    activity.getDrawableResource("vision_bean_score_icon")?.let {
                        setImageDrawable(it)
                    }
                } catch (e: Exception) {
                }
            }
            val iconSize = activity.dpToPx(34)
            val iconParams = RelativeLayout.LayoutParams(iconSize, iconSize).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            scoreIcon.layoutParams = iconParams
            scoreContainer.addView(scoreIcon)
            
            val scoreText = TextView(activity).apply {
                text = formatScore(totalScore)
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(null, android.graphics.Typeface.BOLD)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                val textParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    // The 34dp margin equals the icon width, so the number starts right where the
                    // icon ends.
                    leftMargin = activity.dpToPx(34)
                }
                layoutParams = textParams
            }
            scoreContainer.addView(scoreText)
            
            val lightSourceView = ImageView(activity).apply {
                try {
                    // setImageDrawable returns Unit, so let yields a non-null value and the elvis
                    // fallback fires only when the resource is null. The catch covers a lookup
                    // that throws.
                    activity.getDrawableResource("vision_bean_game_success_dialog_light")?.let {
                        setImageDrawable(it)
                    } ?: setBackgroundColor(Color.parseColor("#33FFFFFF"))
                } catch (e: Exception) {
                    setBackgroundColor(Color.parseColor("#33FFFFFF"))
                }
            }
            val lightSize = activity.dpToPx(230)
            val lightParams = RelativeLayout.LayoutParams(lightSize, lightSize).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            activity.dialogContainer?.addView(lightSourceView, lightParams)
            
            // This 300dp box is the view scaleAnimator resizes. The success image, ribbon and "+N"
            // row all scale together around its center, which is the default pivot.
            val mainContainer = RelativeLayout(activity)
            val mainSize = activity.dpToPx(300)
            val mainParams = RelativeLayout.LayoutParams(
                mainSize,
                mainSize
            ).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            activity.dialogContainer?.addView(mainContainer, mainParams)
            
            // Falls back to a plain yellow square under the same null-or-exception rule as the
            // glow image.
            val successImageView = ImageView(activity)
            try {
                activity.getDrawableResource("vision_bean_game_success")?.let {
                    successImageView.setImageDrawable(it)
                } ?: successImageView.setBackgroundColor(Color.YELLOW)
            } catch (e: Exception) {
                successImageView.setBackgroundColor(Color.YELLOW)
            }
            val successSize = activity.dpToPx(230)
            val successParams = RelativeLayout.LayoutParams(successSize, successSize).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                // Placed 60dp from the top, so the 230dp image spans 60dp to 290dp inside the
                // 300dp box.
                topMargin = activity.dpToPx(60)
            }
            mainContainer.addView(successImageView, successParams)
            
            // Top-aligned and added after the success image, so the ribbon draws over the image's
            // upper 170dp where the two overlap.
            val ribbonImageView = ImageView(activity)
            try {
                activity.getDrawableResource("vision_bean_game_success_dialog_color_ribbon")?.let {
                    ribbonImageView.setImageDrawable(it)
                } ?: ribbonImageView.setBackgroundColor(Color.parseColor("#FFA500"))
            } catch (e: Exception) {
                ribbonImageView.setBackgroundColor(Color.parseColor("#FFA500"))
            }
            val ribbonSize = activity.dpToPx(230)
            val ribbonParams = RelativeLayout.LayoutParams(ribbonSize, ribbonSize).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            mainContainer.addView(ribbonImageView, ribbonParams)
            
            // Laid out horizontally: bean icon, then "+N". It sits 50dp above the box bottom,
            // which places it over the lower part of the success image.
            val bottomContainer = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val bottomParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                bottomMargin = activity.dpToPx(50)
            }
            mainContainer.addView(bottomContainer, bottomParams)
            
            val beanIcon = ImageView(activity).apply {
                try {
                    activity.getDrawableResource("vision_bean_no_padding")?.let {
                        setImageDrawable(it)
                    }
                } catch (e: Exception) {
                }
            }
            val beanSize = activity.dpToPx(20)
            val beanParams = LinearLayout.LayoutParams(beanSize, beanSize).apply {
                setMargins(
                    activity.dpToPx(4), 
                    activity.dpToPx(4), 
                    activity.dpToPx(4), 
                    activity.dpToPx(4))
            }
            bottomContainer.addView(beanIcon, beanParams)
            
            // For example, an addScore of 25 is shown as "+25". The gradient colors come from
            // onDraw, so no text color is set here.
            val scoreAddText = StrokeGradientTextView(activity).apply {
                text = "+"+addScore
                textSize = 19f
                setTypeface(null, android.graphics.Typeface.NORMAL)
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            val scoreParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    activity.dpToPx(4),
                    0,
                    activity.dpToPx(4),
                    0
                )
            }
            bottomContainer.addView(scoreAddText, scoreParams)
            
            startGameLevelSuccessAnimation(mainContainer, lightSourceView)
            
            // 2300ms leaves 300ms after the 2000ms animations end. Only visibility is changed; the
            // views stay until the next show() clears them. An earlier show()'s pending hide is
            // cancelled first.
            activity.handler.removeCallbacksAndMessages(this@GameLevelSuccessDialog)
            // The dialog instance is passed as the message token. This lets the
            // removeCallbacksAndMessages call above drop only this dialog's pending hide and leave
            // other work on the shared handler alone.
            HandlerCompat.postDelayed(activity.handler, {
                activity.dialogContainer?.visibility = View.GONE
            }, this@GameLevelSuccessDialog, 2300)
        }
    }

    /**
     * Each call replaces both animator fields after cancelling the old ones. The previous run's
     * listeners therefore stop writing to views that the next show() has already removed.
     */
    private fun startGameLevelSuccessAnimation(containerView: RelativeLayout, lightSourceView: ImageView) {
        scaleAnimator?.cancel()
        // Four keyframes are spread evenly over the interpolated fraction: the panel grows from
        // 0.3 to an overshoot of 1.2, dips to 0.8, and settles at its natural size 1.0.
        scaleAnimator = ValueAnimator.ofFloat(0.3f, 1.2f, 0.8f, 1.0f).apply {
            duration = 2000
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                containerView.scaleX = value
                containerView.scaleY = value
            }
            start()
        }
        
        glowAnimator?.cancel()
        // The glow fades in during the first third, holds at full opacity through the second, then
        // drops to 0.6. It stays at 0.6 until the container is hidden.
        glowAnimator = ValueAnimator.ofFloat(0f, 1f, 1f, 0.6f).apply {
            duration = 2000
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val alpha = animation.animatedValue as Float
                lightSourceView.alpha = alpha
            }
            start()
        }
    }

    /**
     * A vertical-gradient rounded outline. It paints only the stroke, so the fill view beneath
     * shows through the middle.
     */
    class GradientBorderDrawable(
        private val cornerRadius: Float,
        private val borderWidth: Float
    ) : Drawable() {
        
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val colors = intArrayOf(
            Color.parseColor("#FFFBED"),
            Color.parseColor("#FF9F52")
        )

        override fun draw(canvas: Canvas) {
            // The rect is inset by half the border width because a stroke is centered on its path.
            // For example, a 3px border is inset 1.5px, which keeps the whole line inside the
            // bounds.
            val rect = RectF(
                bounds.left + borderWidth / 2,
                bounds.top + borderWidth / 2,
                bounds.right - borderWidth / 2,
                bounds.bottom - borderWidth / 2
            )
            
            // The shader is rebuilt on every draw so it follows size changes. It runs from y 0 to
            // the bounds' height in canvas coordinates, which lines up with the rect when the
            // bounds start at 0, as a view background's bounds do.
            val linearGradient = LinearGradient(
                0f, 0f,
                0f, bounds.height().toFloat(),
                colors,
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
            
            paint.shader = linearGradient
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }

        /**
         * Alpha and color filter are forwarded to the single paint, so they apply to the whole
         * outline.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Suppress("DEPRECATION")
        override fun getOpacity(): Int {
            return android.graphics.PixelFormat.TRANSLUCENT
        }
    }

    /**
     * onDraw reuses the TextView's own text paint for three super.onDraw passes. The shader set
     * before each pass colors the glyphs in place of the text color, and each pass is drawn over
     * the one before.
     */
    class StrokeGradientTextView : TextView {

        constructor(context: Context) : super(context)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
        )

        /**
         * Outer outline colors, dark reds from top to bottom. strokeWidth is in dp and converted
         * in onDraw.
         */
        private var strokeColor1 = Color.parseColor("#BF1907")
        private var strokeColor2 = Color.parseColor("#B5150F")
        private var strokeColor3 = Color.parseColor("#950001")
        private var strokeWidth = 4f

        /**
         * Inner outline colors, light, drawn 1dp wide over the outer one.
         */
        private var strokeColor21 = Color.parseColor("#FFFFFF")
        private var strokeColor22 = Color.parseColor("#FFE74C")
        private var strokeColor23 = Color.parseColor("#FFBE6D")
        private var strokeWidth2 = 1f

        /**
         * Four-stop fill gradient for the glyphs themselves, applied in the last pass.
         */
        private var textColor1 = Color.parseColor("#FFF17A")
        private var textColor2 = Color.parseColor("#FBC959")
        private var textColor3 = Color.parseColor("#EF5F00")
        private var textColor4 = Color.parseColor("#F9BE4F")

        /**
         * The 0.5 offset is added but the result is not truncated, so 4dp at density 2 gives
         * 8.5px.
         */
        private fun dpToPx(dp: Float): Float {
            val density = context.resources.displayMetrics.density
            return dp * density + 0.5f
        }


        public override fun onDraw(canvas: Canvas) {
            val saveCount = canvas.save()
            // FILL_AND_STROKE fattens every glyph by half the stroke on each side: a 4dp stroke
            // adds 2dp around the letters, forming the dark outer outline.
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = dpToPx(strokeWidth)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

            // The gradient spans y 0 to textSize in view coordinates. Padding or vertical gravity
            // shifts the bands relative to the glyphs, and anything below textSize takes the last
            // color because of CLAMP.
            val stroke1Shader = LinearGradient(
                0f, 0f, 0f, textSize,
                intArrayOf(strokeColor1, strokeColor2, strokeColor3),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            paint.shader = stroke1Shader
            super.onDraw(canvas)

            // Style, width and xfermode are set again before each pass because the paint is shared
            // between passes. A 1dp stroke adds only 0.5dp per side, leaving about 1.5dp of the
            // dark outline visible outside this light ring.
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = dpToPx(strokeWidth2)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

            val stroke2Shader = LinearGradient(
                0f, 0f, 0f, textSize,
                intArrayOf(strokeColor21, strokeColor22, strokeColor23),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            paint.shader = stroke2Shader
            super.onDraw(canvas)

            val textShader = LinearGradient(
                0f, 0f, 0f, textSize,
                intArrayOf(textColor1, textColor2, textColor3, textColor4),
                floatArrayOf(0f, 0.5f, 0.9f, 1f),
                Shader.TileMode.CLAMP
            )
            paint.shader = textShader
            // FILL draws the glyphs at their true outline, so the gradient fill sits inside both
            // rings drawn before it.
            paint.style = Paint.Style.FILL
            super.onDraw(canvas)
            // Restoring the canvas does not reset the paint: it keeps FILL and the text shader.
            // The next onDraw sets every field again before its first pass.
            canvas.restoreToCount(saveCount)
        }
    }
}
