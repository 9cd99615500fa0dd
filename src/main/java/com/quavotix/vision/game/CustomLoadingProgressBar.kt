/*
 * Draws a horizontal loading bar as a view: a white capsule, an orange fill whose length follows
 * setProgress, a fixed highlight image near the left, and an icon that rides the end of the fill
 * and pulses in size. Both images are decoded from assets once in init, and any image that fails
 * to load is left out of the drawing. An infinite animator updates iconScale and invalidates the
 * view. onDraw reads currentProgress and iconScale and lays out every element from the view's
 * width and height.
 */
package com.quavotix.vision.game

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

class CustomLoadingProgressBar(context: Context) : View(context) {

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    
    /**
     * Never changed, so setProgress effectively takes a percentage from 0 to 100.
     */
    private var maxProgress = 100
    private var currentProgress = 0
    
    private var progressIconBitmap: Bitmap? = null
    private var lightBitmap: Bitmap? = null
    private var iconScale = 1f
    private var iconAnimator: ValueAnimator? = null

    init {
        backgroundPaint.apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        progressPaint.apply {
            color = Color.parseColor("#EDA02E")
            style = Paint.Style.FILL
        }
        
        // Load assets
        try {
            // use closes the stream even if decoding throws; a failed open or decode leaves the
            // bitmap null, and onDraw then skips that image.
            context.assets.open("train_loading_icon.webp").use { progressIconStream ->
                progressIconBitmap = BitmapFactory.decodeStream(progressIconStream)
            }
        } catch (e: Exception) {
            Log.e("CustomProgressBar", "Failed to load progress icon", e)
        }
        
        try {
            context.assets.open("train_loading_bar_light.webp").use { lightStream ->
                lightBitmap = BitmapFactory.decodeStream(lightStream)
            }
        } catch (e: Exception) {
            Log.e("CustomProgressBar", "Failed to load light image", e)
        }
        
        // The pulse starts at construction and calls invalidate() on every frame until the view is
        // detached; it starts again on reattach.
        startIconAnimation()
    }
    
    private fun startIconAnimation() {
        // Each leg of the pulse takes 150 ms and REVERSE plays it back, so the icon grows by 10%
        // and returns every 300 ms.
        iconAnimator = ValueAnimator.ofFloat(1f, 1.1f).apply {
            duration = 150 // Fast animation
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                iconScale = animation.animatedValue as Float
                invalidate()
            }
            start()
        }
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The null check keeps a second animator from starting while the one from init is still
        // set.
        if (iconAnimator == null) startIconAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling on detach stops the per-frame invalidate() calls until a reattach.
        iconAnimator?.cancel()
        iconAnimator = null
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        
        // 1. Draw Background
        // Capsule inset by 16% of the height on every side.
        val paddingVertical = h * 0.16f
        // Inner inset of the progress bar inside the background
        val paddingFixed = h * 0.04f
        
        // Radius for capsule is half of its height
        val radius = (h - paddingVertical * 2) / 2f
        
        val bgBottom = h - paddingVertical
        val bgRect = RectF(
            paddingVertical,
            paddingVertical,
            w - paddingVertical,
            bgBottom
        )
        
        canvas.drawRoundRect(bgRect, radius, radius, backgroundPaint)
        
        // 2. Draw Progress
        val maxProgressWidth = w - h
        // The fill width is measured against w - h rather than the capsule width because the
        // fill's right end is offset by h/2. With h = 100, w = 500 and progress 50, currentWidth
        // is 200 and the fill spans x 20 to 250; at 100 it reaches 450.
        val progressRatio = currentProgress / maxProgress.toFloat()
        val currentWidth = progressRatio * maxProgressWidth
        
        // At 0, neither the fill nor the icon is drawn, leaving only the capsule and the light.
        if (currentProgress > 0) {
            val drawRect = RectF(
                paddingVertical + paddingFixed,
                paddingVertical + paddingFixed,
                h / 2f + currentWidth,
                bgBottom - paddingFixed
            )
            canvas.drawRoundRect(drawRect, radius, radius, progressPaint)
        }

        // 3. Draw Light Image
        lightBitmap?.let { bitmap ->
            val lightW = h / 3
            // Keeps the image's aspect ratio at a width of one third of the view height.
            val lightH = bitmap.height * lightW / bitmap.width
            
            val lightLeft = w / 25
            val lightTop = h / 5
            
            val destRect = RectF(
                lightLeft,
                lightTop,
                lightW + lightLeft,
                lightH + lightTop
            )
            
            canvas.drawBitmap(bitmap, null, destRect, null)
        }

        // 4. Draw Progress Icon at the end of the progress bar, scaled by the pulse animation
        if (currentProgress > 0) { // Only show if progress exists
             progressIconBitmap?.let { bitmap ->
                val iconSize = h - paddingFixed * 2
                
                canvas.save()
                val centerY = h / 2f
                // Translating to the fill's right end before scaling makes the pulse grow around
                // the icon's own centre. iconSize is h minus 8% of h, so with h = 100 the icon is
                // 92 px, rising to 101.2 px at the top of the pulse.
                canvas.translate(currentWidth + centerY, centerY)
                canvas.scale(iconScale, iconScale)
                
                val halfSize = iconSize / 2
                val destRect = RectF(
                    -halfSize,
                    -halfSize,
                    halfSize,
                    halfSize
                )
                canvas.drawBitmap(bitmap, null, destRect, null)
                canvas.restore()
             }
        }
    }
    
    fun setProgress(progress: Int) {
        // Out-of-range values are clamped, so -5 draws as empty and 150 as full.
        currentProgress = progress.coerceIn(0, maxProgress)
        invalidate()
    }
}
