/*
 * Stores content size, view size and an aspect ratio for the AspectRatioView contract with no
 * Android view behind it. Its view is always null, and changes trigger no measuring or layout.
 */
package com.valsafen.android.internal.view

import android.view.View
import com.valsafen.android.api.player.AspectRatio

class AspectRatioCustomView : AspectRatioView {
    override var contentHeight = 0
        private set
    override var contentWidth = 0
        private set
    override var viewWidth = 0
        private set
    override var viewHeight = 0
        private set
    override var aspectRatio = AspectRatio.FIT
    override fun setContentSize(contentWidth: Int, contentHeight: Int) {
        this.contentWidth = contentWidth
        this.contentHeight = contentHeight
    }

    override val view: View? = null

    /**
     * The only setter for viewWidth and viewHeight. The other AspectRatioView classes read these
     * values from their real size instead.
     */
    fun setViewSize(viewWidth: Int, viewHeight: Int) {
        this.viewWidth = viewWidth
        this.viewHeight = viewHeight
    }
}
