/*
 * Manages the views that a content player renders into inside a given container, and hands the
 * player the Surface it should draw on. It builds a TextureView-, SurfaceView- or caller-backed
 * rendering view and registers itself as that view's surface listener; from Android Q it can also
 * render into its own SurfaceControl, which is attached under the SurfaceView. Surface callbacks,
 * target switches and setContentPlayer all funnel into contentPlayer.setSurface, so the shared
 * `surface` field is what the player receives. The container keeps the rendering view at index 0,
 * the transparent overlay above it, and an optional poster shutter on top.
 */
package com.valsafen.android.internal.view

import compat.SurfaceControlHelper

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceControl
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Px
import androidx.annotation.RequiresApi

import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.ThreadHelper

class PlayerRenderingManager(
        private val context: Context,
        network: NetworkClient,
        private val contentPlayerContainer: FrameLayout,
        private val playerId: Int? = null,
) : TextureView.SurfaceTextureListener, SurfaceHolder.Callback {

    /**
     * Only the current player is given surfaces; it is swapped by setContentPlayer and cleared by
     * invalidate.
     */
    private var contentPlayer: ContentPlayer? = null
    /**
     * Set only on Android Q and later, while the SURFACE_CONTROL target is active; while non-null,
     * SurfaceView callbacks reposition it instead of replacing `surface`.
     */
    private var surfaceControl: SurfaceControl? = null

    /**
     * The surface the player should draw on; it may come from a TextureView, a SurfaceHolder, the
     * SurfaceControl or setCustomSurface.
     */
    var surface: Surface? = null
        private set

    /**
     * Starts as SURFACE_VIEW to match the initial view built below; it changes only in
     * setRenderingTarget and setCustomSurface.
     */
    private var currentRenderingTarget = RenderingTarget.SURFACE_VIEW

    val renderingTarget: RenderingTarget
        get() = currentRenderingTarget

    private val imageLoader = ImageLoader(network)
    /**
     * Built during construction, so the initial SurfaceView already reports holder events to this
     * manager.
     */
    private var aspectRatioView = createAspectRatioView(context, currentRenderingTarget, playerId)
    private val overlayLayout = createOverlayLayout(context)

    /**
     * Adding the rendering view first keeps the overlay drawn above it; later target switches
     * insert the new view at index 0 to keep that order.
     */
    init {
        contentPlayerContainer.addView(aspectRatioView.view)
        contentPlayerContainer.addView(overlayLayout)
    }

    /**
     * Reused for both the black shutter and the poster image; it is not attached until addShutter.
     */
    private var shutterView = createShutterView(context)
    private val drawableOverlay = DrawableOverlay(overlayLayout)

    /**
     * Creates the view for the specified rendering target.
     * For [RenderingTarget.CUSTOM] it returns an [AspectRatioCustomView];
     * the surface and view size for that target are set by the [setCustomSurface] method.
     */
    fun createAspectRatioView(context: Context, target: RenderingTarget, playerId: Int?): AspectRatioView {
        // SURFACE_CONTROL is not matched by its own branch, so it falls to the else branch and
        // gets a SurfaceView, which later serves as the parent of the SurfaceControl.
        return when (target) {
            RenderingTarget.TEXTURE_VIEW -> {
                val videoView = AspectRatioTextureView(context)
                // The player id, when given, becomes the view id so the rendering view can be
                // found in the hierarchy.
                playerId?.also { videoView.id = it }
                videoView.surfaceTextureListener = this
                videoView
            }
            RenderingTarget.SURFACE_VIEW -> {
                val videoView = AspectRatioSurfaceView(context)
                playerId?.also { videoView.id = it }
                videoView.holder.addCallback(this)
                videoView
            }
            // No listener is registered, so surface callbacks never fire for this target and the
            // surface field is only set by setCustomSurface.
            RenderingTarget.CUSTOM  -> {
                // The surface is set by the setCustomSurface method
                AspectRatioCustomView()
            }
            else -> {
                val videoView = AspectRatioSurfaceView(context)
                playerId?.also { videoView.id = it }
                videoView.holder.addCallback(this)
                videoView
            }
        }
    }

    private fun createOverlayLayout(context: Context): FrameLayout {
        val overlayLayout = FrameLayout(context)
        // Fills the container and stays transparent, so only what is drawn into it covers the
        // video.
        overlayLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlayLayout.setBackgroundColor(Color.TRANSPARENT)

        return overlayLayout
    }

    private fun createShutterView(context: Context): ImageView {
        val shutterView = ImageView(context)
        shutterView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        shutterView.setBackgroundColor(Color.BLACK)
        // FIT_CENTER keeps a poster's proportions, and the black background fills the space around
        // it.
        shutterView.scaleType = ImageView.ScaleType.FIT_CENTER

        return shutterView
    }

    /**
     * A null URL does nothing; the image loads into the shutter whether or not it is currently
     * attached.
     */
    fun addPoster(posterUrl: String?) {
        if (posterUrl != null) {
            imageLoader.loadIntoImageView(posterUrl, shutterView)
        }
    }

    fun addShutter() {
        // The image is cleared, so after this call the shutter shows plain black until addPoster
        // loads an image.
        shutterView.setImageDrawable(null)
        addView(shutterView)
    }

    /**
     * Because views that already have a parent are skipped, addShutter can be called repeatedly
     * without the container throwing for a view that already has a parent; views added here go to
     * the end and cover the rendering view and overlay.
     */
    fun addView(view: View) {
        // Only add the view if it does not already have a parent
        if (view.parent as? ViewGroup == null) {
            contentPlayerContainer.addView(view)
        }
    }

    fun clearSurface() {
        if (LoggerImpl.isTagEnabled(TAG_RENDERING_TARGET)) {
            val message = "Clear surface: $surface"
            Log.d(TAG_RENDERING_TARGET, message)
            LoggerImpl.dispatchLog(Log.DEBUG, TAG_RENDERING_TARGET, message)
        }
        // Does nothing when no surface is held; otherwise the current surface is handed to
        // SurfaceCleaner.
        surface?.also { SurfaceCleaner().clean(it) }
    }

    fun destroy() {
        imageLoader.destroy()
        // A SurfaceControl target's control and the surface made from it go with the manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Before Q surfaceControl is never set, so there is nothing to release.
            surfaceControl?.let { surface?.release(); it.release() }
            surfaceControl = null
        }
    }

    fun getAspectRatio(): AspectRatio = aspectRatioView.aspectRatio

    fun getHeight(): Int = aspectRatioView.viewHeight

    fun getOverlay(): DrawableOverlay {
        // The overlay is refreshed against the current rendering view on each call, so callers get
        // it aligned with whatever target is active.
        drawableOverlay.update(aspectRatioView.view)
        return drawableOverlay
    }

    fun getWidth(): Int = aspectRatioView.viewWidth

    /**
     * Detaches the surface listeners, clears the surface and content player references
     * and replaces the rendering view by a black placeholder view.
     */
    fun invalidate() {
        // Unhooking the listeners first means later surface events from the old view no longer
        // reach this manager or a player.
        val videoView = aspectRatioView
        if (videoView is AspectRatioTextureView) {
            videoView.surfaceTextureListener = null
        } else if (videoView is AspectRatioSurfaceView) {
            videoView.holder.removeCallback(this)
        }

        surface = null
        contentPlayer = null

        // The black placeholder takes index 0, where the rendering view was, so the overlay and
        // shutter stay above it.
        val frameLayout = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
        }
        aspectRatioView.view?.let {
            contentPlayerContainer.removeView(it)
        }
        contentPlayerContainer.addView(frameLayout, 0)
        contentPlayerContainer.requestLayout()
        contentPlayerContainer.invalidate()
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        if (LoggerImpl.isTagEnabled(TAG_RENDERING_TARGET)) {
            Log.d(TAG_RENDERING_TARGET, "TextureView - onSurfaceTextureAvailable")
            LoggerImpl.dispatchLog(Log.DEBUG, TAG_RENDERING_TARGET, "TextureView - onSurfaceTextureAvailable")
        }
        // A new Surface is wrapped around each texture; it is released in
        // onSurfaceTextureDestroyed.
        surface = Surface(surfaceTexture)
        contentPlayer?.setSurface(surface)
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        if (LoggerImpl.isTagEnabled(TAG_RENDERING_TARGET)) {
            Log.d(TAG_RENDERING_TARGET, "TextureView - onSurfaceTextureDestroyed")
            LoggerImpl.dispatchLog(Log.DEBUG, TAG_RENDERING_TARGET, "TextureView - onSurfaceTextureDestroyed")
        }
        // The player is detached before the Surface is released, so it never holds a released
        // surface.
        val textureSurface = surface
        surface = null
        contentPlayer?.setSurface(null)
        // The Surface made in onSurfaceTextureAvailable is this manager's to release.
        textureSurface?.release()
        // Returning true lets the TextureView release its SurfaceTexture, as no more rendering
        // happens into it.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        if (LoggerImpl.isTagEnabled(TAG_RENDERING_TARGET)) {
            Log.d(TAG_RENDERING_TARGET, "TextureView - onSurfaceTextureSizeChanged")
            LoggerImpl.dispatchLog(Log.DEBUG, TAG_RENDERING_TARGET, "TextureView - onSurfaceTextureSizeChanged")
        }
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // Does nothing
    }

    fun removeShutter() {
        removeView(shutterView)
    }

    fun removeView(view: View) {
        contentPlayerContainer.removeView(view)
    }

    fun setAspectRatio(aspectRatio: AspectRatio) {
        // The comparison runs on the calling thread; only a real change is passed to the
        // main-thread helper.
        if (aspectRatioView.aspectRatio == aspectRatio) {
            // the same aspect ratio is already set
            return
        }
        ThreadHelper.createMainThreadUtil().runOrPost(Runnable {
            setAspectRatioOnMainThread(this, aspectRatio)
        })
    }

    /**
     * The old player is detached first so it stops drawing into a surface that the new player is
     * about to receive.
     */
    fun setContentPlayer(contentPlayer: ContentPlayer?) {
        // unset old surface
        this.contentPlayer?.setSurface(null)

        this.contentPlayer = contentPlayer

        // set new surface
        this.contentPlayer?.setSurface(surface)

        // set new aspect ratio
        this.contentPlayer?.setAspectRatio(aspectRatioView.aspectRatio)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q+ this re-applies the SurfaceControl bounds for the current SurfaceView; with no
            // SurfaceControl, updateSurfaceControlBounds returns at once.
            updateSurfaceControlBounds(aspectRatioView as? AspectRatioSurfaceView)
        }
    }

    /**
     * Switches to the CUSTOM target, which only this method can select; width and height size the
     * placeholder view, while the content size and aspect ratio carry over from the previous view.
     */
    fun setCustomSurface(customSurface: Surface?, width: Int, height: Int) {
        val renderingTarget = RenderingTarget.CUSTOM
        val newAspectRatioView = createAspectRatioView(context, renderingTarget, playerId)
        // The old view's listeners are dropped so its later destruction cannot clear the custom
        // surface set below.
        when (val videoView = aspectRatioView) {
            is AspectRatioTextureView -> videoView.surfaceTextureListener = null
            is AspectRatioSurfaceView -> videoView.holder.removeCallback(this)
        }
        newAspectRatioView.setContentSize(aspectRatioView.contentWidth, aspectRatioView.contentHeight)
        newAspectRatioView.aspectRatio = aspectRatioView.aspectRatio

        val oldView = aspectRatioView.view
        val newView = newAspectRatioView.view

        oldView?.apply {
            contentPlayerContainer.removeView(this)
        }
        newView?.apply {
            contentPlayerContainer.addView(this, 0)
        }

        contentPlayerContainer.requestLayout()
        contentPlayerContainer.invalidate()

        currentRenderingTarget = renderingTarget
        aspectRatioView = newAspectRatioView
        drawableOverlay.update(newAspectRatioView.view)

        (aspectRatioView as AspectRatioCustomView).setViewSize(width, height)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The target was just set to CUSTOM, so any SurfaceControl from a previous
            // SURFACE_CONTROL target is released here.
            if (currentRenderingTarget != RenderingTarget.SURFACE_CONTROL) {
                surfaceControl?.release()
                surfaceControl = null
            }
        }

        surface = customSurface
        // The caller owns this surface; the manager only passes it to the player.
        contentPlayer?.setSurface(surface)
    }

    /**
     * Rebuilds the rendering view for the new target and moves the content size and aspect ratio
     * across, leaving the player without a surface until the new view reports one, except for
     * SURFACE_CONTROL, which gets one at once.
     */
    fun setRenderingTarget(renderingTarget: RenderingTarget) {
        // Repeated calls for the active target are no-ops, so they do not recreate the view or
        // drop the surface.
        if (currentRenderingTarget == renderingTarget) {
            return
        }

        if (renderingTarget == RenderingTarget.CUSTOM) {
            Log.w(TAG_RENDERING_TARGET, "IGNORE: Setting RenderingTarget to CUSTOM can only be done by " +
                    "calling `Player#setCustomSurface(Surface surface, int width, int height)`.")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (renderingTarget == RenderingTarget.SURFACE_CONTROL) {
                // The surface is built from the new SurfaceControl and given to the player right
                // away; it is attached under the new SurfaceView only when that view's
                // surfaceCreated or surfaceChanged runs.
                val builder = SurfaceControlHelper.createBuilder()
                val configuredBuilder = SurfaceControlHelper.configureBuilder(builder)
                val sc = SurfaceControlHelper.completeBuilder(configuredBuilder).build()
                val surface = SurfaceControlHelper.createSurface(sc)
                this.surface = surface
                this.contentPlayer?.setSurface(surface)
                surfaceControl = sc
            } else {
                // Leaving SURFACE_CONTROL releases the control, which makes surfaceControl null
                // and lets the block below drop the old surface.
                surfaceControl?.release()
                surfaceControl = null
            }
        }

        val newAspectRatioView = createAspectRatioView(context, renderingTarget, playerId)
        val oldAspectRatioView = aspectRatioView
        when (oldAspectRatioView) {
            is AspectRatioTextureView -> oldAspectRatioView.surfaceTextureListener = null
            is AspectRatioSurfaceView -> oldAspectRatioView.holder.removeCallback(this)
        }
        // The old view's surface goes with it, so it is dropped here as that callback would have
        // done; a SurfaceControl target keeps the surface it has just set.
        if (surfaceControl == null && oldAspectRatioView !is AspectRatioCustomView) {
            val oldSurface = surface
            surface = null
            contentPlayer?.setSurface(null)
            if (oldAspectRatioView is AspectRatioTextureView) oldSurface?.release()
        }
        newAspectRatioView.setContentSize(oldAspectRatioView.contentWidth, oldAspectRatioView.contentHeight)
        newAspectRatioView.aspectRatio = oldAspectRatioView.aspectRatio

        oldAspectRatioView.view?.also { aspectRatioView ->
            contentPlayerContainer.removeView(aspectRatioView)
        }
        newAspectRatioView.view?.also { aspectRatioView ->
            contentPlayerContainer.addView(aspectRatioView, 0)
        }
        contentPlayerContainer.requestLayout()
        contentPlayerContainer.invalidate()

        currentRenderingTarget = renderingTarget
        aspectRatioView = newAspectRatioView
        drawableOverlay.update(newAspectRatioView.view)
    }

    /**
     * For example, with content at 1920x1080, setSize(1920, 1080) returns at once, while
     * setSize(1280, 720) is applied on the main thread.
     */
    fun setSize(@Px width: Int, @Px height: Int) {
        if (aspectRatioView.contentWidth == width && aspectRatioView.contentHeight == height) {
            // the same size is already set
            return
        }

        ThreadHelper.createMainThreadUtil().runOrPost(Runnable {
            setSizeOnMainThread(this, width, height)
        })
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (LoggerImpl.isTagEnabled(TAG_RENDERING_TARGET)) {
            val message = "SurfaceView - surfaceChanged: $width x $height"
            Log.d(TAG_RENDERING_TARGET, message)
            LoggerImpl.dispatchLog(Log.DEBUG, TAG_RENDERING_TARGET, message)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (this.surfaceControl != null) {
                // surfaceView is null when the current view is not a SurfaceView, which hides the
                // SurfaceControl.
                val surfaceView = if (aspectRatioView is AspectRatioSurfaceView) aspectRatioView as AspectRatioSurfaceView else null
                updateSurfaceControlBounds(surfaceView)
            }
        }
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        if (LoggerImpl.isTagEnabled(TAG_RENDERING_TARGET)) {
            Log.d(TAG_RENDERING_TARGET, "SurfaceView - surfaceCreated")
            LoggerImpl.dispatchLog(Log.DEBUG, TAG_RENDERING_TARGET, "SurfaceView - surfaceCreated")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // With a SurfaceControl active, the player already draws into that control's surface,
            // so the holder surface is not handed over; the control is only moved under this view.
            if (this.surfaceControl != null) {
                val surfaceView = if (aspectRatioView is AspectRatioSurfaceView) aspectRatioView as AspectRatioSurfaceView else null
                updateSurfaceControlBounds(surfaceView)
                return
            }
        }
        surface = surfaceHolder.surface
        contentPlayer?.setSurface(surface)
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        if (LoggerImpl.isTagEnabled(TAG_RENDERING_TARGET)) {
            Log.d(TAG_RENDERING_TARGET, "SurfaceView - surfaceDestroyed")
            LoggerImpl.dispatchLog(Log.DEBUG, TAG_RENDERING_TARGET, "SurfaceView - surfaceDestroyed")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (this.surfaceControl != null) {
                // Passing null detaches the control and hides it, but keeps its surface with the
                // player.
                updateSurfaceControlBounds(null)
                return
            }
        }
        surface = null
        contentPlayer?.setSurface(null)
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun updateSurfaceControlBounds(surfaceView: AspectRatioSurfaceView?) {
        val sc = surfaceControl ?: return

        val parent = surfaceView?.surfaceControl
        // For example, a 1280x720 SurfaceView gives a visible 1280x720 buffer, while null gives
        // 0x0 and hidden.
        val width = surfaceView?.viewWidth ?: 0
        val height = surfaceView?.viewHeight ?: 0
        val visible = surfaceView != null
        // Reparenting, sizing and visibility are applied together in one transaction.
        SurfaceControlHelper.createTransaction()
                .reparent(sc, parent)
                .setBufferSize(sc, width, height)
                .setVisibility(sc, visible)
                .apply()
    }

    companion object {
        /**
         * Used both to gate the debug logs through LoggerImpl and as their log tag.
         */
        private const val TAG_RENDERING_TARGET = "THEO_RenderingTarget"

        /**
         * Static helpers reach private state through the passed manager; they are run on the main
         * thread from setSize and setAspectRatio.
         */
        private fun setSizeOnMainThread(manager: PlayerRenderingManager, width: Int, height: Int) {
            manager.aspectRatioView.setContentSize(width, height)
        }

        private fun setAspectRatioOnMainThread(manager: PlayerRenderingManager, aspectRatio: AspectRatio) {
            manager.aspectRatioView.aspectRatio = aspectRatio
        }

        private fun cancelPosterAndHideShutter(manager: PlayerRenderingManager) {
            manager.imageLoader.cancel()
            manager.shutterView.setImageDrawable(null)
        }
    }

}
