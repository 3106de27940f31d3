/*
 * Returns one object per id: mode values, cast and integration objects, copy-on-write lists, or
 * kotlinx list serializers for types from the hesp package. Several ids give the same kind of
 * result: 0 and 1 both give ModeValue(0), 10 to 19 each give a new ValueFactory.Codec, and 23 and
 * 28 both give a Segment list serializer. Any throwable from a branch leaves invoke() unchanged
 * through rethrow.
 */
package app.dispatch;

import com.valsafen.android.api.player.track.texttrack.TextTrackType;
import com.valsafen.android.api.source.TextTrackDescription;
import com.valsafen.android.internal.hesp.Presentation;
import com.valsafen.android.internal.hesp.Segment;
import static kotlinx.serialization.builtins.BuiltinSerializersKt.ListSerializer;

import java.util.EnumSet;

/**
 * Each instance is bound to one id, and invoke() switches on it. Ids 0 to 28 are listed; any other id,
 * negative ones included, falls to the default branch.
 */
public final class ServiceFactory implements kotlin.jvm.functions.Function0<Object> {
    public final int id;

    public ServiceFactory(int id) {
        this.id = id;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.id) {
                case 0:
                    // Each call creates a new ModeValue, and only id 9 uses mode 1.
                    return new ModeValue(0);
                case 1:
                    return new ModeValue(0);
                case 2:
                    return new com.valsafen.android.internal.cast.GlobalCastImpl();
                case 3:
                    return com.valsafen.android.internal.cast.chromecast.GlobalChromecastImpl.getInstance();
                case 4:
                    return com.valsafen.android.internal.integration.IntegrationFactoriesKt.loadIntegrationFactories();
                case 5:
                    return com.valsafen.android.internal.integration.IntegrationPriorityKt.newPriorityComparator();
                case 6:
                    // Ids 6 and 7 return a new, empty CopyOnWriteArrayList on every call, typed
                    // for Integration and RoutableIntegration elements respectively.
                    return new java.util.concurrent.CopyOnWriteArrayList<com.valsafen.android.api.Integration>();
                case 7:
                    return new java.util.concurrent.CopyOnWriteArrayList<com.valsafen.android.internal.integration.RoutableIntegration>();
                case 8:
                    return com.valsafen.android.internal.player.invalid.DummyAbrStrategiesKt.createDummyAbrStrategyConfiguration();
                case 9:
                    return new ModeValue(1);
                case 10:
                    return new ValueFactory.Codec();
                case 11:
                    return new ValueFactory.Codec();
                case 12:
                    return new ValueFactory.Codec();
                case 13:
                    return new ValueFactory.Codec();
                case 14:
                    return new ValueFactory.Codec();
                case 15:
                    return new ValueFactory.Codec();
                case 16:
                    return new ValueFactory.Codec();
                case 17:
                    return new ValueFactory.Codec();
                case 18:
                    return new ValueFactory.Codec();
                case 19:
                    return new ValueFactory.Codec();
                case 20:
                    // A null instance leads to a checked Exception whose message asks for
                    // ensureInitialized to be called first, and rethrow lets it leave invoke()
                    // without wrapping.
                    com.valsafen.android.internal.activity.ActivityTracker platformActivityService = com.valsafen.android.internal.activity.ActivityTracker.getInstance();
                    if (platformActivityService != null) {
                        return platformActivityService;
                    }
                    throw new Exception("Call `PlatformActivityService.ensureInitialized` first!");
                case 21:
                    TextTrackDescription.Companion companion = TextTrackDescription.Companion;
                    return EnumSet.of(TextTrackType.NONE, TextTrackType.SRT, TextTrackType.TTML, TextTrackType.WEBVTT);
                case 22:
                    // Ids 22 to 28 and the default each wrap the element serializer named in their
                    // branch in a kotlinx ListSerializer; id 22's elements are byte arrays.
                    return ListSerializer(kotlinx.serialization.builtins.BuiltinSerializersKt.ByteArraySerializer());
                case 23:
                    return ListSerializer(Segment.Companion.serializer());
                case 24:
                    return ListSerializer(com.valsafen.android.internal.hesp.AudioQuality.Companion.serializer());
                case 25:
                    return ListSerializer(com.valsafen.android.internal.hesp.AudioTrack.Companion.serializer());
                case 26:
                    return ListSerializer(com.valsafen.android.internal.hesp.VideoTrack.Companion.serializer());
                case 27:
                    return ListSerializer(com.valsafen.android.internal.hesp.SwitchingSetProtectionSystem.Companion.serializer());
                case 28:
                    return ListSerializer(Segment.Companion.serializer());
                default:
                    // Every id outside 0 to 28 ends here and gets a serializer for lists of
                    // Presentation.
                    return ListSerializer(Presentation.Companion.serializer());
            }
        } catch (Throwable thrown) {
            // Every branch sits inside this try, so checked and unchecked throwables alike are
            // rethrown as they are.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged, and
        // the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
