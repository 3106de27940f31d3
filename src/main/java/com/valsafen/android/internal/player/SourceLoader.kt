package com.valsafen.android.internal.player

import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.license.LicensedFeature

/**
 * Sets a source on the public player: the source licence (and the HESP feature licence) is checked
 * beside loading, which it doesn't block; a refusal invalidates the player. A null source unloads
 * the player.
 */
internal class SourceLoader(val player: ContentPlayer2) {

    fun load(source: SourceDescription?) {
        if (source == null) {
            player.contentPlayer.reset(SourceResultCallback(this, source))
            return
        }
        player.licenseHandler.selectSourceLicense(source)
        if (source.sources.any { it.type == SourceType.HESP }) {
            player.licenseHandler.checkFeatureLicense(LicensedFeature.HESP)
        }
        player.contentPlayer.setSource(source, player.config, SourceResultCallback(source, this))
    }

    companion object {
        /**
         * The player was unloaded: it takes the empty source.
         */
        @JvmStatic
        fun handleLoaderResult(loader: SourceLoader, source: SourceDescription?, result: Void?) {
            loader.player.contentPlayer.setSource(source, loader.player.config, PlayerResultCallback(loader.player, 0))
        }

        @JvmStatic
        fun handleSourceResult(source: SourceDescription?, loader: SourceLoader, result: Void?) {
            loader.player.onResultReady(result)
        }
    }
}
