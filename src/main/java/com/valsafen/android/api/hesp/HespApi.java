package com.valsafen.android.api.hesp;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Controls a HESP stream.
 */
public interface HespApi {

    void addEventListener(EventListener eventListener);

    void removeEventListener(EventListener eventListener);

    /**
     * The manifest of the current HESP stream, or null when there is none.
     */
    @Nullable
    JSONObject getManifest();

    /**
     * Jumps to the live point.
     */
    void goLive();

    boolean isLive();

    interface EventListener {
        void onGoLive();

        void onLatencyRecoverySeek();
    }
}
