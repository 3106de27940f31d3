/*
 * Implements ValueProvider by picking, from an id fixed at construction, one static factory call
 * to run whenever get() is asked for a value, so a single class can serve as many different
 * providers. Nothing is cached here: each get() call repeats the factory call, and any sharing of
 * results depends on the called factory.
 */
package com.valsafen.android.internal.hesp;

import com.valsafen.android.internal.hls.HlsFactory;
import com.valsafen.android.internal.latency.LatencyFactory;
import com.valsafen.android.internal.network.cronet.CronetHTTPRequest;
import com.valsafen.android.internal.network.httpengine.HttpEngineRequest;
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory;
import com.valsafen.android.internal.player.RoutingPlayer;
import com.valsafen.android.internal.player.track.texttrack.cue.list.CueComparators;
import com.valsafen.android.internal.zalvinix.utils.DecoderCapabilities;
import com.valsafen.android.internal.track.ThumbnailDimensions;
import com.valsafen.android.internal.util.SourceTypeGuesser;
import com.valsafen.android.internal.util.UtilFactory;

import defaults.DefaultValueSupplier;
import provider.ValueProvider;

public final class ServiceSupplier implements ValueProvider {

    // Selects which factory this supplier delegates to.
    public final int id;

    public ServiceSupplier(int i) {
        this.id = i;
    }

    @Override
    public final Object get() {
        // The id is not range-checked, so any value other than 0 through 13, negatives included,
        // takes the default branch.
        switch (this.id) {
            case 0:
                return VideoTrack.qualitiesSerializer();
            case 1:
                return VideoTrack.captionsSerializer();
            case 2:
                return HlsFactory.create();
            case 3:
                return LatencyFactory.create();
            case 4:
                return CronetHTTPRequest.defaultCookieHandler();
            case 5:
                return HttpEngineRequest.defaultCookieHandler();
            case 6:
                return UrlConnectionClientFactory.create();
            // Ids 6 and 7 make the same call, so both yield whatever
            // UrlConnectionClientFactory.create() returns.
            case 7:
                return UrlConnectionClientFactory.create();
            case 8:
                return RoutingPlayer.unit();
            case 9:
                return CueComparators.createCueComparator();
            case 10:
                return DecoderCapabilities.findAvcDecoderName();
            case 11:
                return ThumbnailDimensions.createDimensionRegex();
            case 12:
                return UtilFactory.create();
            case 13:
                return SourceTypeGuesser.create();
            // Each fallback call builds a new DefaultValueSupplier with argument 1.
            default:
                return new DefaultValueSupplier(1);
        }
    }
}
