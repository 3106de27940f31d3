package com.valsafen.android.internal.util.gson

import android.util.Base64
import androidx.media3.common.S_2
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.internal.contentprotection.DefaultResponse
import p3.q_2
import p3.r_2
import p3.s_2
import java.lang.reflect.Type

class ResponseDeserializer : r_2<Response> {

    override fun deserialize(json: s_2, typeOfT: Type, context: q_2): Response {
        val jsonObject = json.f()
        
        // The nested request is parsed through the context, not field by field.
        val request: Request = (context as S_2).I(jsonObject.l("request"), Request::class.java)

        val headers = jsonObject.l("headers").f().r.entries.associateBy({ it.key }, { it.value.g()})

        // Uses DEFAULT Base64, the same as the request body.
        val body = Base64.decode(jsonObject.l("body").g(), Base64.DEFAULT)

        // Arguments follow DefaultResponse's order: request, url, status, statusText, headers,
        // body.
        return DefaultResponse(
            request,
            jsonObject.l("url").g(),
            jsonObject.l("status").e(),
            jsonObject.l("statusText").g(),
            headers,
            body
        )
    }
}
