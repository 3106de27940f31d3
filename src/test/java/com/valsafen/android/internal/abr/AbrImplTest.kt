/*
 * Checks that ABR settings reach the media3 parts that act on them. A Media3ContentPlayer built on
 * the Robolectric application takes a strategy through player.abr and a maximum bitrate through
 * its source, and both are read back from the exoplayer's track selection parameters. An
 * AbrLoadControl around a fresh AbrImpl is then asked whether to keep loading at set buffer
 * levels, before and after targetBuffer changes, so a new target takes effect without rebuilding
 * the load control.
 */
package com.valsafen.android.internal.abr

import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.api.abr.AbrStrategyType
import com.valsafen.android.api.source.SourceAbrConfiguration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.media3.AbrLoadControl
import com.valsafen.android.internal.player.media3.Media3ContentPlayer
import com.valsafen.android.internal.trackselection.AbrTrackSelector
import com.valsafen.android.internal.view.PlayerRenderingManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AbrImplTest {
    @Test
    fun strategyAndMaxBitrateReachTheTrackSelectionAndTargetBufferTheLoadControl() {
        val context = RuntimeEnvironment.getApplication()
        val network = NetworkClient(context)
        val player = Media3ContentPlayer(
            context, PlayerRenderingManager(context, network, FrameLayout(context)), ValsaFenConfig.Builder().build(),
            network, ContentProtectionIntegrationRegistry()
        )
        val quality = AbrStrategyConfiguration(AbrStrategyType.QUALITY, null)
        player.abr.abrStrategy = quality
        // The cast fails unless the player installed AbrTrackSelector's own parameter type, so
        // this checks that type as well as the strategy it carries.
        assertEquals(quality, (player.exoplayer.trackSelectionParameters as AbrTrackSelector.AbrParameters).abrStrategy)
        // The source's maximum bitrate caps the qualities the selection may pick.
        player.setSource(SourceDescription(listOf(TypedSource("https://example.com/a.mpd")), abr = SourceAbrConfiguration(1_500_000)), ValsaFenConfig.Builder().build(), null)
        assertEquals(1_500_000, player.exoplayer.trackSelectionParameters.maxVideoBitrate)

        val abr = AbrImpl()
        val loadControl = AbrLoadControl(abr)
        loadControl.onPrepared(PlayerId.UNSET)
        // The fifth argument is the buffered duration in microseconds, so loadsWith(5) passes
        // 5_000_000; the playback position is 0 and the speed 1.
        fun loadsWith(bufferedSeconds: Long) = loadControl.shouldContinueLoading(
            LoadControl.Parameters(PlayerId.UNSET, Timeline.EMPTY, MediaSource.MediaPeriodId(Any()), 0, bufferedSeconds * 1_000_000, 1f, true, false, C.TIME_UNSET, C.TIME_UNSET)
        )
        abr.targetBuffer = 10
        // With targetBuffer 10, 5 s buffered is below it and loading goes on, while 15 s is above
        // it and loading stops; at 20, the same 15 s is below again.
        assertEquals(listOf(true, false), listOf(loadsWith(5), loadsWith(15)))
        abr.targetBuffer = 20
        assertEquals(true, loadsWith(15))
    }
}
