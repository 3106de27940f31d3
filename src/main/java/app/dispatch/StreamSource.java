package app.dispatch;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.HashMap;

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
    public final MediaItem createMediaItem() {
        Uri uri = Uri.parse((String) this.target);
        // streamType is the format's ordinal + 1: ordinals 1, 2 and 3 select the Smooth Streaming,
        // DASH and HLS MIME types. Any other ordinal leaves the MIME type null.
        int ordinal = this.streamType - 1;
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
        // The media id is empty; no DRM, clipping, live or metadata settings are made.
        return new MediaItem.Builder().setUri(uri).setMimeType(mimeType).build();
    }

    @Override
    public final MediaSource.Factory createMediaSourceFactory(Context context) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setUserAgent(this.userAgent);
        httpFactory.setAllowCrossProtocolRedirects(true);
        HashMap headers = this.requestHeaders;
        // requestHeaders must not be null. Empty headers are skipped, and non-empty ones are
        // set as the default request properties.
        if (!headers.isEmpty()) {
            httpFactory.setDefaultRequestProperties(headers);
        }
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);
        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(context);
        // Swap in the new data source factory; the factory drops its cached delegates
        sourceFactory.setDataSourceFactory(dataSourceFactory);
        return sourceFactory;
    }
}
