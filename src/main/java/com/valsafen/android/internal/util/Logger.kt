package com.valsafen.android.internal.util

/**
 * The same logger under the name part of the SDK uses.
 */
typealias Logger = LoggerImpl
