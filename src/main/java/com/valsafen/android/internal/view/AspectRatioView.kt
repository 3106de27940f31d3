package com.valsafen.android.internal.view

import android.view.View
import com.valsafen.android.api.player.AspectRatio

/**
 * A rendering target that knows the size of its content and sizes [view] (null when nothing is
 * shown, as for a custom surface) to it according to [aspectRatio].
 */
interface AspectRatioView {
    val contentWidth: Int
    val contentHeight: Int
    val viewWidth: Int
    val viewHeight: Int
    var aspectRatio: AspectRatio
    val view: View?

    fun setContentSize(contentWidth: Int, contentHeight: Int)
}
