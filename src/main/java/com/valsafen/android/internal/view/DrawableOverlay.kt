/*
 * Places clickable ImageViews inside a FrameLayout overlay at positions given as fractions of a
 * tracked view's size, and keeps them aligned when that view is laid out again. Call update() with
 * a non-null view before add(), which checks for it; update() also moves the layout listener from
 * the old view to the new one. On each layout change the listener posts a relayout to the main
 * thread. That relayout sizes the overlay to the view's bounds and recomputes every stored
 * drawable's size and margins from its box. The keyed drawables map is shared by add, remove,
 * clear and the relayout.
 */
package com.valsafen.android.internal.view

import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.absoluteValue

class DrawableOverlay internal constructor(private val overlay: FrameLayout) {
    private var view: View? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The listener ignores its view argument and reads the currently tracked view; posting runs
     * the relayout after the current layout pass rather than inside it.
     */
    private val onLayoutChangeListener = View.OnLayoutChangeListener { view: View, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int ->
        val currentView = this.view
        if (currentView != null) {
            mainHandler.post { layoutDrawables(currentView) }
        }
    }

    /** key: drawable id. value: drawable data with image view and box. */
    private val drawables: MutableMap<String, DrawableData> = LinkedHashMap()

    fun add(drawable: Drawable, key: String, boundingBox: RectF, onClickListener: (String) -> Unit) {
        val view = this.view
        checkNotNull(view) { "View should be set first to add a drawable" }

        val image = ImageView(overlay.context)
        image.setImageDrawable(drawable)

        // Example: view 1000x500, box (0.1, 0.2, 0.5, 0.6) gives margins 100 and 100 and size
        // 400x200; absoluteValue keeps the size positive for an inverted box, while the margin
        // still comes from left and top.
        val drawableX = (view.width * boundingBox.left).toInt()
        val drawableY = (view.height * boundingBox.top).toInt()
        val drawableWidth = (view.width * boundingBox.width().absoluteValue).toInt()
        val drawableHeight = (view.height * boundingBox.height().absoluteValue).toInt()

        val imageLayoutParams = FrameLayout.LayoutParams(drawableWidth, drawableHeight)
        imageLayoutParams.leftMargin = drawableX
        imageLayoutParams.topMargin = drawableY
        image.layoutParams = imageLayoutParams

        image.isClickable = true
        // FIT_XY stretches the drawable to fill the computed box exactly.
        image.scaleType = ImageView.ScaleType.FIT_XY
        // The caller receives the key, not the clicked view.
        image.setOnClickListener {
            onClickListener.invoke(key)
        }

        overlay.addView(image)
        drawables[key] = DrawableData(image, boundingBox)
    }

    fun clear() {
        overlay.removeAllViews()
        drawables.clear()
    }

    /**
     * An unknown key leaves the map unchanged.
     */
    fun remove(key: String) {
        val drawableData = drawables[key]
        overlay.removeView(drawableData?.imageView)

        drawables.remove(key)
    }

    fun update(newView: View?) {
        // Identity comparison keeps a repeated call with the same view from registering the
        // listener twice; passing null detaches it, and a later add then fails its check.
        if (view !== newView) {
            view?.removeOnLayoutChangeListener(onLayoutChangeListener)
            newView?.addOnLayoutChangeListener(onLayoutChangeListener)
            view = newView
        }
    }

    internal data class DrawableData(val imageView: ImageView, val boundingBox: RectF)

    private fun layoutDrawables(view: View) {
        /**
         * The overlay takes the view's size and its left and top offsets as margins, so the
         * drawable margins computed from the view's size line up with it.
         */
        val layoutParams = FrameLayout.LayoutParams(view.width, view.height)
        layoutParams.leftMargin = view.left
        layoutParams.topMargin = view.top
        overlay.layoutParams = layoutParams

        /** Re-position the already existing drawables. */
        for ((_drawableId, drawableData) in drawables) {
            val imageView = drawableData.imageView
            val boundingBox = drawableData.boundingBox

            // Same formula as add, so each drawable keeps the same fractional position after the
            // view is resized.
            val drawableX = (view.width * boundingBox.left).toInt()
            val drawableY = (view.height * boundingBox.top).toInt()
            val drawableWidth = (view.width * (boundingBox.width()).absoluteValue).toInt()
            val drawableHeight = (view.height * (boundingBox.height()).absoluteValue).toInt()

            val layoutParams = FrameLayout.LayoutParams(drawableWidth, drawableHeight)
            layoutParams.leftMargin = drawableX
            layoutParams.topMargin = drawableY
            imageView.layoutParams = layoutParams
        }
    }
}
