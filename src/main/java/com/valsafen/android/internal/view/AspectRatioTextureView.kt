/*
 * TextureView counterpart of the surface variant: it keeps content size and aspect mode and
 * reshapes its own measurement to match. Setting either value calls requestLayout and invalidate,
 * and the next onMeasure asks SizeCalculator for adjusted specs before handing them to
 * TextureView.
 */
package com.valsafen.android.internal.view

import android.content.Context
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout

import com.valsafen.android.api.player.AspectRatio

internal class AspectRatioTextureView(context: Context) : TextureView(context), AspectRatioView {
    override var contentHeight = 0
        private set
    override var contentWidth = 0
        private set
    /**
     * The setter remeasures at once, so switching between FIT, FILL and other modes takes effect
     * on the current frame size.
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

    override val view: AspectRatioTextureView
        get() = this

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // contentHeight is passed before contentWidth, as getSizes expects. Zero sizes leave the
        // incoming specs untouched.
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
     * Wraps its measured size and centres it in a FrameLayout parent, so letterbox or pillarbox
     * space is split evenly.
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
