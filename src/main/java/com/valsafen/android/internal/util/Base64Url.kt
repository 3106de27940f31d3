package com.valsafen.android.internal.util

/**
 * Turns standard Base64 into the unpadded URL-safe form (as JSON Web Keys use).
 */
fun base64ToBase64Url(base64: String): String =
    base64.replace('+', '-').replace('/', '_').trimEnd('=')
