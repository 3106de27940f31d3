/*
 * Turns a parent's width and height measure specs into specs that respect the content's aspect
 * ratio, for use in the aspect ratio views' onMeasure.
 */
package com.valsafen.android.internal.view

import android.util.Pair
import android.view.View.MeasureSpec

import com.valsafen.android.api.player.AspectRatio

object SizeCalculator {
    fun getSizes(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
        contentHeight: Int,
        contentWidth: Int,
        aspectRatio: AspectRatio
    ): Pair<Int, Int> {
        // Zero content sizes mean the video size is not known yet, and FILL stretches to the
        // parent, so both cases return the input specs.
        if (contentWidth == 0 || contentHeight == 0 || aspectRatio == AspectRatio.FILL) {
            return Pair.create(widthMeasureSpec, heightMeasureSpec)
        }
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // The height the content would need at the full available width. For example, width 1920
        // with 1920x1080 content gives 1080.
        val aspectHeight = width * contentHeight / contentWidth
        // FIT shrinks one side so the whole frame fits. In a 1920x1000 area, aspectHeight 1080 is
        // too tall, so width becomes 1000*1920/1080 = 1777 after integer division. In a 1920x1200
        // area, height becomes 1080.
        if (aspectRatio == AspectRatio.FIT) {
            if (aspectHeight > height) {
                width = height * contentWidth / contentHeight
            } else {
                height = aspectHeight
            }
            return Pair.create(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } else {
            // Any other mode grows one side to cover the area. In 1920x1200, 1080 is not taller,
            // so width becomes 1200*1920/1080 = 2133, passed on as an AT_MOST limit.
            if (aspectHeight > height) {
                height = aspectHeight
            } else {
                width = height * contentWidth / contentHeight
            }
            return Pair.create(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            )
        }
    }
}
