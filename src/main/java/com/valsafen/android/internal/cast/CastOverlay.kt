/*
 * Adds and removes a full-size black layer inside the cast container while playback is routed to a
 * cast device.
 */
package com.valsafen.android.internal.cast

import android.graphics.Color
import android.widget.FrameLayout
import app.res.R

internal class CastOverlay(private val castContainer: FrameLayout) {

    /**
     * Set only by show, so calling hide before any show throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var castOverlay: FrameLayout

    fun hide() {
        castContainer.removeView(castOverlay)
    }

    fun show() {
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        castOverlay = FrameLayout(castContainer.context).apply {
            id = R.id.theo_cast_overlay
            layoutParams = params
            setBackgroundColor(Color.BLACK)
        }
        // Index 0 puts the overlay beneath the container's existing children, so they are drawn on
        // top of it.
        castContainer.addView(castOverlay, 0)
    }
}
