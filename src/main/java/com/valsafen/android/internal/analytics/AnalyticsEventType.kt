/*
 * Analytics event kinds, each paired with the numeric id written into serialized events.
 */
package com.valsafen.android.internal.analytics

enum class AnalyticsEventType(val id: Int) {
    NEW_IMPRESSION          (1),
    VALSAFEN_ERROR        (4),
    VALSAFEN_INVALID_LICENSE (5),
    THEOADS_IMPRESSION      (9)
}
