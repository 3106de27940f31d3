package com.valsafen.android.api.metrics

/**
 * Playback statistics of a player.
 */
interface Metrics
