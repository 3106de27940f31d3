/*
 * A SurfaceView that sizes itself to keep the video's aspect ratio. Content size and aspectRatio
 * are stored here, and each change requests a new layout. onMeasure then turns the parent's
 * measure specs into new ones through SizeCalculator.
 */
package com.valsafen.android.internal.view

import android.content.Context
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout

import com.valsafen.android.api.player.AspectRatio

internal class AspectRatioSurfaceView(context: Context) : SurfaceView(context), AspectRatioView {
    override var contentHeight = 0
        private set
    override var contentWidth = 0
        private set
    /**
     * Changing the mode remeasures right away, so the new mode shows without waiting for a new
     * content size.
     */
    override var aspectRatio = AspectRatio.FIT
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    override val viewHeight: Int
        get() = this.height
    override val viewWidth: Int
        get() = this.width

    override val view: AspectRatioSurfaceView
        get() = this

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The argument order is height before width. While the content size is zero, the parent's
        // specs pass through unchanged.
        val sizes = SizeCalculator.getSizes(widthMeasureSpec, heightMeasureSpec, contentHeight, contentWidth, aspectRatio)
        super.onMeasure(sizes.first, sizes.second)
    }

    override fun setContentSize(contentWidth: Int, contentHeight: Int) {
        this.contentWidth = contentWidth
        this.contentHeight = contentHeight
        requestLayout()
        invalidate()
    }

    /**
     * Wrap-content size with centre gravity keeps a view that is narrower or shorter than its
     * FrameLayout parent in the middle, with equal space on both sides.
     */
    init {
        val layout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layout.gravity = Gravity.CENTER
        layoutParams = layout
    }
}
