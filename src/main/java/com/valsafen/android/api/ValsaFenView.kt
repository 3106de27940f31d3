package com.valsafen.android.api

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.valsafen.android.api.player.Player
import com.valsafen.android.internal.integration.addAutomaticIntegrations
import com.valsafen.android.internal.player.ContentPlayer2

/**
 * The view an app puts in its layout. It creates the player, which renders into this view, and
 * holds it as [player]. The app forwards its lifecycle through [onPause], [onResume] and
 * [onDestroy].
 */
class ValsaFenView(context: Context, attrs: AttributeSet?, config: ValsaFenConfig) : FrameLayout(context, attrs) {

    constructor(context: Context, config: ValsaFenConfig) : this(context, null, config)

    /**
     * The layout-inflation constructor: the player gets the default configuration.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, ValsaFenConfig.Builder().build())

    private val contentPlayer: ContentPlayer2

    val player: Player
        get() = contentPlayer

    init {
        // Creates the process-wide environment, cache and integrations before the first player.
        ValsaFenGlobal.getSharedInstance(context)
        contentPlayer = ContentPlayer2(context, config, this)
        addAutomaticIntegrations()
    }

    fun onPause() = contentPlayer.onPause()

    fun onResume() = contentPlayer.onResume()

    fun onDestroy() = contentPlayer.destroy()
}
