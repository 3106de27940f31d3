package com.valsafen.android.api.player.zalvinix

/**
 * A ZalviNix channel.
 *
 * @property url the stream URL of its first endpoint, if any.
 */
interface Channel {
    val id: String
    val name: String
    val url: String?
}
