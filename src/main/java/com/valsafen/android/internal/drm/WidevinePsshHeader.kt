package com.valsafen.android.internal.drm

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

/** Can be deserialised from a binary PSSH header */
@ExperimentalSerializationApi
@Serializable
data class WidevinePsshHeader(
  @ProtoNumber(2)
  val keyIds: List<ByteArray>
) {
  /** Replace repeated 32 hex encoded key ids by 16 byte binary keys */
  @OptIn(ExperimentalStdlibApi::class)
  private fun decode(): WidevinePsshHeader {
    // Ids of any size other than 16 or 32 bytes are dropped, so the result can hold fewer ids than
    // the header.
    return copy(keyIds = keyIds.mapNotNull { keyId ->
      when (keyId.size) {
        16 -> keyId // binary representation
        // Thirty-two hex characters give 16 bytes, e.g. "0a0b..." becomes 0x0a, 0x0b, ...; non-hex
        // characters throw.
        32 -> keyId.decodeToString().hexToByteArray() // hex encoded key
        else -> null // unknown
      }
    })
  }

  companion object {
    fun decodeFromByteArray(bytes: ByteArray): WidevinePsshHeader {
      return ProtoBuf.decodeFromByteArray<WidevinePsshHeader>(bytes).decode()
    }
  }
}
