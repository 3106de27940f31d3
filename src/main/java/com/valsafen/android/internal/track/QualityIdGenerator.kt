/*
 * Hands out increasing quality ids from a file-level counter, the first being 1.
 */
package com.valsafen.android.internal.track

private var nextQualityId: Int = 0

fun nextQualityId(): Int = ++nextQualityId
