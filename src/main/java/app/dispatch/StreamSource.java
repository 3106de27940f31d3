package app.dispatch;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.F_2;
import androidx.media3.common.I_2;

import f3.c0_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Plays the string target held by the superclass, using the given stream type, request headers and
 * user agent.
 */
public final class StreamSource
extends PlayerWrapper {
    public final int streamType;
    public final HashMap requestHeaders;
    public final String userAgent;

    public StreamSource(String string, int n, HashMap hashMap, String string2) {
        super(string);
        this.streamType = n;
        this.requestHeaders = hashMap;
        this.userAgent = string2;
    }

    @Override
    public final F_2 createMediaItem() {
        androidx.media3.common.u_2 clipping = new androidx.media3.common.u_2();
        C1.b_2 drm = new C1.b_2();
        List keys = Collections.EMPTY_LIST;
        c0_2 tracks = c0_2.v;
        androidx.media3.common.y_2 live = new androidx.media3.common.y_2();
        androidx.media3.common.B_2 metadata = androidx.media3.common.B_2.d;
        Uri uri = Uri.parse((String) this.target);
        // After mapping through L.j_2.b, ordinals 1, 2 and 3 select the Smooth Streaming, DASH and
        // HLS MIME types. Any other ordinal leaves the MIME type null.
        int ordinal = L.j_2.b(this.streamType);
        boolean valid = true;
        String mimeType;
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    mimeType = null;
                } else {
                    mimeType = "application/x-mpegURL";
                }
            } else {
                mimeType = "application/dash+xml";
            }
        } else {
            mimeType = "application/vnd.ms-sstr+xml";
        }
        String resolvedMimeType = mimeType == null ? null : mimeType;
        // The check fails only when drm.e is set while drm.d is not. A DRM configuration is
        // attached only when drm.d is set.
        c0.d_2.g((Uri) drm.e != null && (UUID) drm.d == null ? false : valid);
        androidx.media3.common.A_2 localConfiguration = uri != null
                ? new androidx.media3.common.A_2(uri, resolvedMimeType,
                (UUID) drm.d != null ? new androidx.media3.common.x_2(drm) : null, null, keys, null, tracks,
                -9223372036854775807L) : null;
        return new F_2("", new androidx.media3.common.w_2(clipping), localConfiguration,
                new androidx.media3.common.z_2(live), I_2.K, metadata);
    }

    @Override
    public final androidx.media3.exoplayer.source.C_2 createMediaSourceFactory(Context context) {
        f0.o_2 httpFactory = new f0.o_2();
        httpFactory.b = this.userAgent;
        httpFactory.e = true;
        HashMap headers = this.requestHeaders;
        // requestHeaders must not be null. Empty headers are skipped, and non-empty ones are
        // handed to httpFactory.a.
        if (!headers.isEmpty()) {
            httpFactory.a.a(headers);
        }
        f0.m_2 dataSourceFactory = new f0.m_2(context, httpFactory);
        androidx.media3.exoplayer.source.q_2 sourceFactory = new androidx.media3.exoplayer.source.q_2(context);
        sourceFactory.b = dataSourceFactory;
        F6.n_2 loader = sourceFactory.a;
        // Swap in the new data source factory and drop cached delegates
        if (dataSourceFactory != (f0.m_2) loader.e) {
            loader.e = dataSourceFactory;
            ((HashMap) loader.c).clear();
            ((HashMap) loader.d).clear();
        }
        return sourceFactory;
    }
}
