/*
 * Checks how PlayerRenderingManager moves a surface between rendering targets and content players,
 * and how its shutter shows a poster. Surfaces are produced by calling the texture callback
 * directly or by passing a custom surface. The shutter test fetches a PNG from a local TestServer
 * and waits for it to load.
 */
package com.valsafen.android.internal.view

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.widget.FrameLayout
import android.widget.ImageView
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.network.TestServer
import com.valsafen.android.internal.player.DummyContentPlayer
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerRenderingManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val container = FrameLayout(context)
    /**
     * JUnit creates a new instance for each test, so each test gets its own manager and container.
     */
    private val manager = PlayerRenderingManager(context, NetworkClient(context, null), container)

    @Test
    fun surfaceOfTheChosenTargetGoesToTheCurrentPlayer() {
        val first = DummyContentPlayer()
        manager.setContentPlayer(first)
        manager.setRenderingTarget(RenderingTarget.TEXTURE_VIEW)
        // The chosen target view is added to the container as its first child.
        assertTrue(container.getChildAt(0) is AspectRatioTextureView)
        // Calling the texture callback by hand gives the manager a surface, which it hands to the
        // current player.
        manager.onSurfaceTextureAvailable(SurfaceTexture(0), 16, 9)
        assertNotNull(first.surface)
        assertSame(manager.surface, first.surface)

        val second = DummyContentPlayer()
        // Switching players moves the surface: the old player's surface is cleared and the new one
        // gets the manager's.
        manager.setContentPlayer(second)
        assertNull(first.surface)
        assertSame(manager.surface, second.surface)

        val custom = Surface(SurfaceTexture(1))
        // A custom surface switches the target to CUSTOM, and its 32x18 size becomes the manager's
        // size.
        manager.setCustomSurface(custom, 32, 18)
        assertEquals(RenderingTarget.CUSTOM, manager.renderingTarget)
        assertSame(custom, second.surface)
        assertEquals(32, manager.getWidth())
    }

    @Test
    fun switchingTargetsDropsTheOldViewsSurface() {
        val player = DummyContentPlayer()
        manager.setContentPlayer(player)
        manager.setRenderingTarget(RenderingTarget.TEXTURE_VIEW)
        manager.onSurfaceTextureAvailable(SurfaceTexture(0), 16, 9)
        // Moving to another view target clears the surface on both the manager and the player.
        manager.setRenderingTarget(RenderingTarget.SURFACE_VIEW)
        assertNull(manager.surface)
        assertNull(player.surface)
    }

    @Test
    fun shutterShowsThePosterUntilRemoved() {
        // A 2x2 PNG is served as the poster.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        TestServer { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.write(png) }.use { server ->
            manager.addShutter()
            // The shutter is the last child and stays empty until a poster arrives.
            val shutter = container.getChildAt(container.childCount - 1) as ImageView
            assertNull(shutter.drawable)
            manager.addPoster(server.url("/poster.png").toString())
            // The poster loads over the network, so the loop runs the main looper and sleeps in 20
            // ms steps until a drawable appears or 5 s pass.
            val end = System.currentTimeMillis() + 5_000
            while (shutter.drawable == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            assertNotNull(shutter.drawable)
            // Removing the shutter takes its view out of the container.
            manager.removeShutter()
            assertFalse((0 until container.childCount).any { container.getChildAt(it) === shutter })
        }
    }
}
