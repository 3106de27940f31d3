/*
 * Lists the HTTP methods a Request may use; a new Request starts with GET.
 */
package com.valsafen.android.api.contentprotection

enum class RequestMethod {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    OPTIONS,
    PATCH
}
