/*
 * Checks how AspectRatioSurfaceView sizes 16:9 content in a square exact spec under FIT and FILL.
 * It also checks that DrawableOverlay places a drawable from fractional bounds of the video view
 * and reports clicks with its id.
 */
package com.valsafen.android.internal.view

import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import com.valsafen.android.api.player.AspectRatio
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AspectRatioViewTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * 1920x1080 content is measured in an exact 1080x1080 spec.
     */
    private fun measuredSize(aspectRatio: AspectRatio): Pair<Int, Int> {
        val view = AspectRatioSurfaceView(context)
        view.setContentSize(1920, 1080)
        view.aspectRatio = aspectRatio
        val spec = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        return view.measuredWidth to view.measuredHeight
    }

    @Test
    fun aspectRatioSizesTheView() {
        // FIT keeps the width at 1080 and scales the height to 1080 * 1080 / 1920 = 607.5, stored
        // as 607. FILL takes the whole spec.
        assertEquals(1080 to 607, measuredSize(AspectRatio.FIT))
        assertEquals(1080 to 1080, measuredSize(AspectRatio.FILL))
    }

    @Test
    fun drawableOverlayIsClickable() {
        val overlayLayout = FrameLayout(context)
        // The video view is laid out as 1000x500, and update reads its bounds.
        val video = View(context).apply { layout(0, 0, 1000, 500) }
        val overlay = DrawableOverlay(overlayLayout)
        overlay.update(video)
        var clicked: String? = null
        // The rect holds left, top, right and bottom as fractions of the video view. That gives
        // left 0.1 * 1000 = 100, top 0.2 * 500 = 100, width 0.4 * 1000 = 400 and height 0.4 * 500
        // = 200.
        overlay.add(ColorDrawable(), "logo", RectF(0.1f, 0.2f, 0.5f, 0.6f)) { clicked = it }

        val image = overlayLayout.getChildAt(0)
        val params = image.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(100, 100, 400, 200), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        // The click listener receives the id that was given to add.
        image.performClick()
        assertEquals("logo", clicked)
    }
}
