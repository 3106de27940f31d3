/*
 * Shared base for these events that limits BaseEvent to PlayerEvent types and passes the type and
 * date straight through.
 */
package com.valsafen.android.internal.event.player.zalvinix

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.BaseEvent

import com.valsafen.android.api.event.player.PlayerEvent

import java.util.Date

internal abstract class ZalviNixEvent<E: PlayerEvent>(type: EventType<E>, date: Date): BaseEvent<E>(type, date)
