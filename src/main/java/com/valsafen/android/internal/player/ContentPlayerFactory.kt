package com.valsafen.android.internal.player

import android.content.Context
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.PlayerRenderingManager

/**
 * Makes the content player for the sources it can play. ContentPlayerRegistry tries factories in
 * the priority order of their contentPlayerType.
 */
interface ContentPlayerFactory {
    val contentPlayerType: ContentPlayerType

    fun canPlaySource(source: SourceDescription): Boolean

    fun createPlayer(
        context: Context,
        viewsHolder: PlayerRenderingManager,
        config: ValsaFenConfig,
        lifecycleManager: LifecycleManager,
        network: NetworkClient,
    ): ContentPlayer
}
