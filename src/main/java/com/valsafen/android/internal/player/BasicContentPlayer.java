/*
 * Declares the operations a content player offers: loading a source with a configuration, playback
 * control, state queries, rendering to a Surface with an aspect ratio, and access to ABR, metrics,
 * latency and HESP objects. setSource, reset and destroy report completion through a
 * ResultCallback instead of returning a value.
 */
package com.valsafen.android.internal.player;

import android.view.Surface;

import com.valsafen.android.api.ValsaFenConfig;
import com.valsafen.android.api.abr.Abr;
import com.valsafen.android.api.hesp.HespApi;
import com.valsafen.android.api.latency.LatencyManager;
import com.valsafen.android.api.metrics.Metrics;
import com.valsafen.android.api.player.AspectRatio;
import com.valsafen.android.api.player.PreloadType;
import com.valsafen.android.api.player.ReadyState;
import com.valsafen.android.api.source.SourceDescription;
import com.valsafen.android.api.timerange.TimeRanges;
import com.valsafen.android.internal.util.ResultCallback;

import java.util.Date;

public interface BasicContentPlayer {

    /**
     * The callback carries Void, so it signals only that the step has finished, not any data.
     */
    void setSource(SourceDescription source, ValsaFenConfig config, ResultCallback<Void> resultCallback);

    SourceDescription getSource();

    void setVolume(double volume);

    double getVolume();

    boolean isEnded();

    void setCurrentTime(double currentTime);

    double getCurrentTime();

    void setMuted(boolean muted);

    boolean isMuted();

    boolean isPaused();

    boolean isSeeking();

    void setCurrentProgramDateTime(Date currentProgramDateTime);

    Date getCurrentProgramDateTime();

    void play();

    void pause();

    double getPlaybackRate();

    void setPlaybackRate(double playbackRate);

    void setPreload(PreloadType preload);

    PreloadType getPreload();

    TimeRanges getPlayed();

    TimeRanges getSeekable();

    double getDuration();

    String getError();

    int getVideoWidth();

    int getVideoHeight();

    Surface getSurface();

    void setSurface(Surface surface);

    ReadyState getReadyState();

    TimeRanges getBuffered();

    Abr getAbr();

    Metrics getMetrics();

    LatencyManager getLatencyManager();

    HespApi getHespApi();

    void setAspectRatio(AspectRatio aspectRatio);

    AspectRatio getAspectRatio();

    void reset(ResultCallback<Void> resultCallback);

    void destroy(ResultCallback<Void> resultCallback);
}
