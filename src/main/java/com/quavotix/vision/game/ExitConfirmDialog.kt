package com.quavotix.vision.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import sk2.vision.amblyopia.R

/**
 * Builds a modal confirmation dialog from plain views inside the activity's dialogContainer and
 * tears it down again; one instance can be shown and dismissed repeatedly because each show clears
 * the container first.
 */
class ExitConfirmDialog(private val activity: TrainingActivity) {

    fun show(
        onConfirm: () -> Unit,
        onCancel: () -> Unit = {}
    ) {
        // All view building is posted to the UI thread, so show can be called from any thread; the
        // two callbacks also run on the UI thread when a button is tapped.
        activity.runOnUiThread {
            // Clearing first means a second show replaces the previous dialog instead of stacking
            // on it; if dialogContainer is null, every safe call here is skipped and nothing
            // appears.
            activity.dialogContainer?.removeAllViews()
            activity.dialogContainer?.visibility = View.VISIBLE

            // 遮罩
            val mask = View(activity).apply {
                setBackgroundColor(Color.parseColor("#80000000"))
            }
            // The mask is added before the dialog, so it is drawn underneath it and dims
            // everything else in the container.
            activity.dialogContainer?.addView(mask, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ))

            val dialogRoot = RelativeLayout(activity).apply {
                val dialogWidth = activity.dpToPx(360)
                val dialogHeight = activity.dpToPx(220)
                val params = RelativeLayout.LayoutParams(dialogWidth, dialogHeight).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                // The root adds itself to the container from inside apply, centered, with a fixed
                // dpToPx(360) by dpToPx(220) size that all child margins below are measured
                // against.
                activity.dialogContainer?.addView(this, params)
            }

            // ✅ 外层渐变边框
            val gradientBorderView = View(activity).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    // The 30 top margin leaves a strip above the border where the title, placed at
                    // the top of dialogRoot, sits over the border's upper edge; the 15 bottom
                    // margin keeps the border off the bottom edge.
                    setMargins(
                        activity.dpToPx(0),
                        activity.dpToPx(30),
                        activity.dpToPx(0),
                        activity.dpToPx(15)
                    )
                }
                // Corner radius and stroke width share the same value, so the thick stroke follows
                // the rounded outline.
                background = GradientBorderDrawable(
                    cornerRadius = activity.dpToPx(20).toFloat(),
                    borderWidth = activity.dpToPx(20).toFloat()
                )
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            // Children of dialogRoot are drawn in the order they are added: border, inner panel,
            // title, message, buttons.
            dialogRoot.addView(gradientBorderView)  // 加到 dialogRoot

            // ✅ 内部小边框（用于遮挡内部）
            val innerBorder = View(activity).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    setMargins(
                        activity.dpToPx(15),
                        activity.dpToPx(15),
                        activity.dpToPx(15),
                        activity.dpToPx(30)
                    )
                }
                // The inner panel is added after the border, so its opaque fill paints over the
                // border's inner half and leaves only the outer ring visible.
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = activity.dpToPx(20).toFloat()
                    setColor(Color.parseColor("#ffF7EFE1"))
                }
                background = bg
            }
            dialogRoot.addView(innerBorder)

            // 标题
            val title = object : AppCompatTextView(activity) {
                // super.onDraw is never called, so the TextView's own text rendering is replaced;
                // the textSize and typeface set in apply only affect how the view is measured for
                // WRAP_CONTENT.
                public override fun onDraw(canvas: Canvas) {
                    val text = getText().toString()
                    val x = width / 2f
                    // ascent is negative, so subtracting half of descent plus ascent moves the
                    // baseline down to center the glyphs; with ascent -17 and descent 4, y is
                    // height/2 + 6.5.
                    val y = height / 2 - (textPaint.descent() + textPaint.ascent()) / 2

                    strokePaint.isAntiAlias = true
                    // The stroke pass is drawn first and the fill second at the same point, so the
                    // white fill covers the stroke's inner half and leaves an orange outline
                    // around the letters.
                    canvas.drawText(text, x, y, strokePaint)

                    textPaint.isAntiAlias = true
                    canvas.drawText(text, x, y, textPaint)
                }

                // These paints are initialised when the object is constructed, before any draw
                // pass can reach onDraw.
                private val strokePaint = Paint().apply {
                    style = Paint.Style.STROKE
                    color = 0xFFDE9138.toInt()
                    // Half of the 8 stroke width extends outside each glyph, which gives the
                    // outline its visible thickness.
                    strokeWidth = activity.dpToPx(8).toFloat()
                    textSize = activity.dpToPx(18).toFloat()
                    typeface = Typeface.DEFAULT
                    textAlign = Paint.Align.CENTER
                    isAntiAlias = true
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                }

                private val textPaint = Paint().apply {
                    style = Paint.Style.FILL
                    color = Color.WHITE
                    textSize = activity.dpToPx(18).toFloat()
                    typeface = Typeface.DEFAULT_BOLD
                    textAlign = Paint.Align.CENTER
                    isAntiAlias = true
                }
            }.apply {
                text = "温馨提示"
                textSize = 18f
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
            }

            val titleParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = activity.dpToPx(0)
            }
            dialogRoot.addView(title, titleParams)

            // 提示文本
            val message = TextView(activity).apply {
                text = "每次训练至少五分钟，您确定要结束当前训练吗？"
                setTextColor(Color.parseColor("#B06B23"))
                textSize = 14f
                gravity = Gravity.CENTER
                // The width is fixed at dpToPx(240), so longer text wraps and is cut off after two
                // lines.
                maxLines = 2 // 控制最大行数
                val params = RelativeLayout.LayoutParams(
                    activity.dpToPx(240),
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    // Centering on both axes places the message in the middle of dialogRoot,
                    // independent of the title and button positions.
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                layoutParams = params
            }
            dialogRoot.addView(message)

            val buttonLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(activity.dpToPx(10), 0, activity.dpToPx(10), 0)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The row spans the full dialog width and sits on its bottom edge; gravity
                    // CENTER keeps the two 120-wide buttons together in the middle.
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = activity.dpToPx(0)
                }
                dialogRoot.addView(this, params)
            }

            val cancelBtn = TextView(activity).apply {
                text = "取消"
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(null, Typeface.BOLD)      // 设置粗体
                gravity = Gravity.CENTER
                setPadding(0, activity.dpToPx(10), 0, activity.dpToPx(10))  // 内边距（不是外边距）
                background=activity.resources.getDrawable(R.mipmap.vision_btn_bg)
                layoutParams = LinearLayout.LayoutParams(
                    activity.dpToPx(120),
                    activity.dpToPx(40)
                ).apply {
                    // The 5 right margin here and the 5 left margin on the confirm button make a
                    // 10 gap between the buttons.
                    rightMargin = activity.dpToPx(5)
                }
                buttonLayout.addView(this)
            }

            val confirmBtn = TextView(activity).apply {
                text = "确认"
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(0, activity.dpToPx(10), 0, activity.dpToPx(10))
                background=activity.resources.getDrawable(R.mipmap.vision_btn_bg)
                layoutParams = LinearLayout.LayoutParams(
                    activity.dpToPx(120),
                    activity.dpToPx(40)
                ).apply {
                    leftMargin = activity.dpToPx(5)
                }
                buttonLayout.addView(this)
            }

            // The callback runs before dismiss, and dismiss then clears the whole container, so
            // any views the callback adds to the container are removed as well.
            cancelBtn.setOnClickListener {
                onCancel()
                dismiss()
            }
            confirmBtn.setOnClickListener {
                onConfirm()
                dismiss()
            }
        }
    }

    /**
     * Hides and empties the container; calling it when nothing is shown only sets the container to
     * GONE, and it is also safe to call repeatedly.
     */
    fun dismiss() {
        activity.runOnUiThread {
            activity.dialogContainer?.visibility = View.GONE
            activity.dialogContainer?.removeAllViews()
        }
    }

    // 自定义 Drawable，绘制带圆角的渐变粗边框
    class GradientBorderDrawable(
        private val cornerRadius: Float,
        private val borderWidth: Float
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val borderColors = intArrayOf(
            Color.parseColor("#FCAF5A"),
            Color.parseColor("#DE8432")
        )

        override fun draw(canvas: Canvas) {
            // A stroke is centered on its path, so insetting the rectangle by half the width keeps
            // the whole stroke inside bounds; with borderWidth 20 the rect is inset by 10, and the
            // stroke covers 0 to 20 from each edge.
            val half = borderWidth / 2
            val rect = RectF(
                bounds.left + half,
                bounds.top + half,
                bounds.right - half,
                bounds.bottom - half
            )

            // The shader is rebuilt on every draw from the current bounds height, running
            // vertically from the first color at y 0 to the second at the bottom; CLAMP repeats
            // the end colors outside that range.
            val gradient = LinearGradient(
                0f, 0f, 0f, bounds.height().toFloat(),
                borderColors,
                floatArrayOf(0f, 1f),  // 颜色分布百分比，0f 表示第一个颜色从 0；1f 表示第二个颜色到结尾
                Shader.TileMode.CLAMP
            )

            paint.shader = gradient
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }

        /**
         * Alpha and the color filter are stored on the shared paint and take effect on the next
         * draw.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        /**
         * TRANSLUCENT is reported because only the ring is painted and the center and the area
         * outside the corners stay transparent.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }
}
