package com.valsafen.android.internal.cast.chromecast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.player.DummyContentPlayer
import com.valsafen.android.internal.player.track.mediatrack.AudioTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl
import com.valsafen.android.internal.player.track.nextTrackUid
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.util.ResultCallback

/**
 * The content player of a cast session: it keeps the player's events and state as
 * DummyContentPlayer does, and hands the source, time and play/pause to the receiver.
 */
internal class ChromecastContentPlayer(private val remoteMediaClient: RemoteMediaClient) : DummyContentPlayer() {

    private val activeTrackIds = mutableSetOf<Long>()

    /** The media this player gave the receiver; another player casting to the session replaces it there. */
    private var mediaInfo: MediaInfo? = null

    /** Loads the source with its tracks on the receiver at the given time (in seconds). */
    fun load(source: SourceDescription?, currentTime: Double, autoplay: Boolean, mediaTracks: List<MediaTrack>) {
        setSource(source, ValsaFenConfig.Builder().build(), null)
        val typedSource = source?.sources?.firstOrNull() ?: return
        val mediaInfo = MediaInfo.Builder(typedSource.src).setContentType(typedSource.type?.mimeType)
            .setMediaTracks(mediaTracks).build()
        this.mediaInfo = mediaInfo
        remoteMediaClient.load(mediaInfo, autoplay, (currentTime * 1000).toLong())
        if (autoplay) {
            super.play()
        }
    }

    /**
     * Adds the tracks of the receiver's media, once the player routes to it: enabling one (or
     * showing a text track) turns it on at the receiver.
     */
    fun addReceiverTracks() {
        remoteMediaClient.mediaInfo?.mediaTracks?.forEach { track ->
            val adapter = ReceiverTrack(track.id)
            when (track.type) {
                MediaTrack.TYPE_AUDIO -> audioTracks.addTrack(
                    AudioTrackImpl(track.id.toString(), nextTrackUid(), track.name, track.language, null, emptyList(), adapter)
                )
                MediaTrack.TYPE_TEXT -> textTracks.addTrack(
                    TextTrackImpl(id = track.id.toString(), label = track.name, language = track.language, adapter = adapter)
                )
            }
        }
    }

    private inner class ReceiverTrack(private val id: Long) : MediaTrackImpl.Adapter<AudioQuality>, TextTrackImpl.Adapter {
        override fun isEnabled() = id in activeTrackIds

        override fun setEnabled(value: Boolean) {
            if (value) activeTrackIds += id else activeTrackIds -= id
            remoteMediaClient.setActiveMediaTracks(activeTrackIds.toLongArray())
        }

        override fun setTargetQualities(targetQualities: List<AudioQuality>) {}

        override fun setTargetQuality(quality: AudioQuality) {}

        override var mode: TextTrackMode
            get() = if (isEnabled()) TextTrackMode.SHOWING else TextTrackMode.DISABLED
            set(value) = setEnabled(value == TextTrackMode.SHOWING)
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

    /**
     * Stops the receiver only while it plays this player's media: the other players casting to the
     * session still take their time back from it.
     */
    override fun reset(callback: ResultCallback<Void?>?) {
        if (remoteMediaClient.mediaInfo === mediaInfo) remoteMediaClient.stop()
        super.reset(callback)
    }
}
