/*
 * Exception carrying a fixed message saying the account has been locked.
 */
package com.valsafen.android.internal.zalvinix.model.channel

internal class AccountLockedException : Exception("This account has been locked")
