package com.valsafen.android.internal.player.track

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

private val lastTrackUid = AtomicInteger()
private val lastCueUid = AtomicLong()

/** Uids unique within the process; the first one handed out is 1. */
fun nextTrackUid(): Int = lastTrackUid.incrementAndGet()

fun nextCueUid(): Long = lastCueUid.incrementAndGet()
