/*
 * Encrypted event with current time, init data type and init data strings; none of the three
 * overrides an interface member.
 */
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.EncryptedEvent
import java.util.Date

internal class EncryptedEventImpl(
        type: EventType<EncryptedEvent>,
        date: Date,
        val currentTime: Double,
        val initDataType: String,
        val initData: String
) : PlayerEventBase<EncryptedEvent>(type, date), EncryptedEvent
