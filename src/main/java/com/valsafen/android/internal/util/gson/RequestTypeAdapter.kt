package com.valsafen.android.internal.util.gson

import android.util.Base64
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.RequestMethod
import p3.q_2
import p3.r_2
import p3.s_2
import p3.v_2
import p3.y_2
import p3.z_2
import java.lang.reflect.Type

class RequestTypeAdapter : z_2<Request>, r_2<Request> {

    override fun deserialize(json: s_2, typeOfT: Type, context: q_2): Request {
        val jsonObject = json.f()
        val request = Request(jsonObject.l("url").g())
        // The method name is matched case-insensitively; an unknown name makes valueOf throw
        // IllegalArgumentException.
        request.method = RequestMethod.valueOf(jsonObject.l("method").g().uppercase())
        request.headers = jsonObject.l("headers").f().r.entries.associateBy({ it.key }, { it.value.g()})
        // DEFAULT decoding accepts the line breaks that DEFAULT encoding inserts when serializing.
        request.body = Base64.decode(jsonObject.l("body").g(), Base64.DEFAULT)

        return request
    }

    override fun serialize(request: Request, typeOfSrc: Type, context: y_2): s_2 {
        val jsonObject = v_2()
        jsonObject.h("url", request.url)
        // Read back by uppercasing and valueOf in deserialize.
        jsonObject.h("method", request.method.toString())

        val headersJsonObject = v_2()
        for ((key, value) in request.headers) {
            headersJsonObject.h(key, value)
        }
        // The nested headers object goes straight into r, since h is only called here with string
        // values.
        jsonObject.r.put("headers", headersJsonObject)

        jsonObject.h("body", Base64.encodeToString(request.body, Base64.DEFAULT))

        return jsonObject
    }
}
