package com.valsafen.android.api.source.ssai

import java.io.Serializable

/**
 * Server-side ad insertion for a stream.
 */
abstract class SsaiDescription : Serializable
