package com.valsafen.android.internal.cast.chromecast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.player.DummyContentPlayer
import com.valsafen.android.internal.util.ResultCallback

/**
 * The content player of a cast session: it keeps the player's events and state as
 * DummyContentPlayer does, and hands the source, time and play/pause to the receiver.
 */
internal class ChromecastContentPlayer(private val remoteMediaClient: RemoteMediaClient) : DummyContentPlayer() {

    /** Loads the source on the receiver at the given time (in seconds). */
    fun load(source: SourceDescription?, currentTime: Double, autoplay: Boolean) {
        setSource(source, ValsaFenConfig.Builder().build(), null)
        val typedSource = source?.sources?.firstOrNull() ?: return
        val mediaInfo = MediaInfo.Builder(typedSource.src).setContentType(typedSource.type?.mimeType).build()
        remoteMediaClient.load(mediaInfo, autoplay, (currentTime * 1000).toLong())
        if (autoplay) {
            super.play()
        }
    }

    private var endTime: Double? = null

    /** Keeps the receiver's time at the end of casting, for the local player to take back. */
    fun end() {
        endTime = currentTime
    }

    override fun getCurrentTime(): Double = endTime ?: (remoteMediaClient.approximateStreamPosition / 1000.0)

    override fun setCurrentTime(currentTime: Double) {
        remoteMediaClient.seek((currentTime * 1000).toLong())
    }

    override fun play() {
        remoteMediaClient.play()
        super.play()
    }

    override fun pause() {
        remoteMediaClient.pause()
        super.pause()
    }

    override fun reset(callback: ResultCallback<Void?>?) {
        remoteMediaClient.stop()
        super.reset(callback)
    }
}
