package com.valsafen.android.api.player;

import androidx.annotation.Nullable;

import com.valsafen.android.api.Integration;
import com.valsafen.android.api.ads.Ads;
import com.valsafen.android.api.cast.Cast;
import com.valsafen.android.api.event.EventDispatcher;
import com.valsafen.android.api.event.player.PlayerEvent;
import com.valsafen.android.api.source.SourceDescription;

/**
 * The player of a ValsaFen view. Setting a source loads it; a null source unloads the player.
 * Times are in seconds.
 */
public interface Player extends EventDispatcher<PlayerEvent> {

    @Nullable
    SourceDescription getSource();

    void setSource(@Nullable SourceDescription source);

    void play();

    void pause();

    boolean isPaused();

    double getCurrentTime();

    void setCurrentTime(double currentTime);

    ReadyState getReadyState();

    Ads getAds();

    void addIntegration(Integration integration);

    Cast getCast();
}
