package com.valsafen.android.api.cmcd

/**
 * How Common Media Client Data is sent with each request.
 */
enum class CMCDTransmissionMode {
    HTTP_HEADER,
    QUERY_ARGUMENT,
    DISABLED
}
