/*
 * Packs a target, a payload and an int kind into one object that can be handed out as any of
 * several single-method callbacks from Media3, the datatransport runtime, the concurrent-futures
 * adapter and Kotlin. Each method casts target and payload to the types its call needs and
 * forwards to them, so whoever builds an instance must choose argument types that fit the
 * interface it will be used as. Four methods branch on kind and the rest ignore it. All three
 * fields are final and set by a constructor, so a given method on one instance always takes the
 * same branch, and no other state is kept between calls.
 */
package app.dispatch;

import android.util.SparseArray;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MediaSourceEventListener.EventDispatcher;

import com.google.android.datatransport.runtime.EventInternal;

import com.google.android.datatransport.runtime.TransportContext;

import com.google.common.collect.ImmutableList;

import com.valsafen.android.internal.integration.ContentPlayerIntegrationManager;
import com.valsafen.android.internal.player.DummyContentPlayer;
import com.valsafen.android.internal.player.ForwardingContentPlayer;
import com.valsafen.android.internal.render.ForwardingRenderer;
import com.valsafen.android.internal.util.ResultCallback;

import kotlin.Unit;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import fallback.UnsupportedFormatExtractor;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import com.google.common.util.concurrent.MoreExecutors;

import androidx.media3.common.FlagSet;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import androidx.media3.extractor.text.SubtitleExtractor;
import androidx.media3.extractor.text.SubtitleParser;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import tasks.CompleterRunnable;

import androidx.media3.common.text.CueGroup;

import androidx.media3.common.TrackSelectionParameters;

import java.util.AbstractMap;

import work.CancellationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/**
 * Shared callback whose behaviour in each method is selected by {@link #kind}.
 */
public final class DispatchCallback implements ResultCallback, CallbackToFutureAdapter.Resolver, RendererCapabilities.Listener,
        ExtractorsFactory, ListenerSet.Event, ListenerSet.IterationFinishedEvent, Consumer, SynchronizationGuard.CriticalSection, Function {

    /**
     * kind selects the branch in each multi-branch method: execute uses 20 or anything else, onResult
     * uses 1, 7 or anything else, attachCompleter uses 2 or anything else, and invoke uses 9 to 18
     * or anything else. target and payload must have the types that branch casts to, or the call
     * throws ClassCastException.
     */
    public final int kind;
    /**
     * Receiver or first argument of the call each method makes; its required type depends on the
     * method and, where the method branches, on kind.
     */
    public final Object target;
    /**
     * Second input of that call, such as the new value, a result callback or a Function0; the
     * kind-3 constructor always stores a Lambda here.
     */
    public final Object payload;

    /**
     * Arguments come in the order target, kind, payload, unlike the field order, and nothing here
     * checks them against each other, so a mismatch shows up only when a method runs.
     */
    public DispatchCallback(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Both branches return null; kind 20 works on an EventStore and a batch of events, any other
     * kind reports one dropped-event record per map entry to a ClientHealthMetricsStore.
     */
    @Override
    public Object execute() {
        switch (kind) {
            case 20:
                {
                    EventStore store = (EventStore) this.target;
                    Iterable<PersistedEvent> idsToDelete = (Iterable<PersistedEvent>) this.payload;
                    // An empty iterable skips recordSuccess entirely, so the store is never asked
                    // to record a batch with nothing in it.
                    if (idsToDelete.iterator().hasNext()) {
                        store.recordSuccess(idsToDelete);
                    }
                    return null;
                }
            default:
                {
                    // Any kind other than 20 arrives here, so target must be a
                    // ClientHealthMetricsStore and payload a HashMap from String to Integer.
                    ClientHealthMetricsStore dispatcher = (ClientHealthMetricsStore) this.target;
                    HashMap<String, Integer> errors = (HashMap<String, Integer>) this.payload;

                    for (Map.Entry<String, Integer> entry : errors.entrySet()) {
                        // Each entry's Integer is widened to a long first argument and its key
                        // becomes the third, with the same INVALID_PAYLOD reason for every entry;
                        // an entry "x" to 3 calls recordLogEventDropped(3L, INVALID_PAYLOD, "x"),
                        // and a null value throws NullPointerException at intValue().
                        long contextId = (long) entry.getValue().intValue();
                        LogEventDropped.Reason dropReason = LogEventDropped.Reason.INVALID_PAYLOD;
                        String errorMessage = entry.getKey();

                        dispatcher.recordLogEventDropped(contextId, dropReason, errorMessage);
                    }
                    return null;
                }
        }
    }

    /**
     * Serves as a Consumer applied to one MediaSourceEventListener at a time, telling it of a
     * downstream format change with the window index and period id read from the EventDispatcher
     * in target and the MediaLoadData in payload.
     */
    @Override
    public void accept(Object obj) {
        MediaSourceEventListener mediaSourceEventListener = (MediaSourceEventListener) obj;

        EventDispatcher eventDispatcher = (EventDispatcher) this.target;

        int windowIndex = eventDispatcher.windowIndex;

        MediaLoadData mediaLoadData = (MediaLoadData) this.payload;

        mediaSourceEventListener.onDownstreamFormatChanged(windowIndex, eventDispatcher.mediaPeriodId, mediaLoadData);
    }

    /**
     * Takes an open SQLiteDatabase, loads one batch of events for the TransportContext in payload,
     * reads every event_metadata row for those event ids, and returns the list in load order with
     * each event that has rows rebuilt to carry them.
     */
    @Override
    public Object apply(Object o) {
        SQLiteDatabase db = (SQLiteDatabase) o;
        EventStore store = (EventStore) this.target;

        ArrayList<PersistedEvent> outArray = new ArrayList<>();
        TransportContext transportContext = (TransportContext) this.payload;

        // The store reads at most its batch size of events for this context.
        for (PersistedEvent event : store.loadBatch(transportContext)) {
            outArray.add(event);
        }

        // Build query for metadata
        HashMap<Long, Set<Map.Entry<String, String>>> metadataMap = new HashMap<>();
        // For loaded ids 4, 9 and 12 the loop builds "event_id IN (4,9,12)", writing a comma only
        // before the last id is reached; an empty batch gives "event_id IN ()" with nothing
        // between the parentheses.
        StringBuilder inBuilder = new StringBuilder();
        inBuilder.append("event_id IN (");
        int i = 0;
        while (i < outArray.size()) {
            inBuilder.append(outArray.get(i).getId());
            if (i < outArray.size() - 1) {
                inBuilder.append(',');
            }
            i++;
        }
        inBuilder.append(')');

        // The columns are selected in this order so the loop below can read event id, name and
        // value by index 0, 1 and 2.
        Cursor metadataCursor = db.query("event_metadata", new String[]{"event_id", "name", "value"},
                inBuilder.toString(), null, null, null, null);

        try {
            while (metadataCursor.moveToNext()) {
                long eventId = metadataCursor.getLong(0);
                // Rows are grouped into one set per event id; SimpleImmutableEntry compares by key
                // and value, so a name/value pair repeated for the same event is kept once.
                Set<Map.Entry<String, String>> set = metadataMap.get(eventId);

                if (set == null) {
                    set = new HashSet<>();
                    metadataMap.put(eventId, set);
                }
                set.add(new AbstractMap.SimpleImmutableEntry<>(metadataCursor.getString(1), metadataCursor.getString(2)));
            }
        } finally {
            // Closing in finally releases the cursor even when a read inside the loop throws.
            metadataCursor.close();
        }

        // Update outArray with metadata
        ListIterator<PersistedEvent> arrayIterator = outArray.listIterator();
        while (arrayIterator.hasNext()) {
            PersistedEvent item = arrayIterator.next();

            // Events with no metadata rows are left exactly as the store returned them.
            if (!metadataMap.containsKey(item.getId())) continue;

            // The rebuilt event keeps its id and transport context; only its EventInternal gains
            // the pairs, added in the HashSet's iteration order.
            EventInternal.Builder builder = item.getEvent().toBuilder();
            long itemId = item.getId();
            for (Map.Entry<String, String> metadata : metadataMap.get(itemId)) {
                builder.addMetadata(metadata.getKey(), metadata.getValue());
            }
            EventInternal metadata = builder.build();
            arrayIterator.set(PersistedEvent.create(itemId, item.getTransportContext(), metadata));
        }

        return outArray;
    }

    /**
     * Dispatches the collected events to the listener.
     *
     * @param eventListener the event listener.
     * @param events        the flags of the events that occurred.
     */
    @Override
    public void invoke(Object eventListener, FlagSet events) {
        AnalyticsListener listener = (AnalyticsListener) eventListener;
        // target must be the SparseArray of EventTime that goes with these flags and payload the
        // Player; the listener receives both together in a single onEvents call.
        AnalyticsListener.Events analyticsEvents = new AnalyticsListener.Events(events, (SparseArray<EventTime>) this.target);
        listener.onEvents((Player) this.payload, analyticsEvents);
    }

    /**
     * returns array of extractor instances.
     *
     * @return An array of extractor instances.
     */
    @Override
    public Extractor[] createExtractors() {
        // target must be a SubtitleParser.Factory and payload the Format, and the returned array
        // always holds exactly one extractor.
        SubtitleParser.Factory parserFactory = (SubtitleParser.Factory) this.target;

        Format formatFromPayload = (Format) this.payload;

        // Supported subtitle formats get a parsing extractor, others a fallback one
        return new Extractor[] {
                parserFactory.supportsFormat(formatFromPayload)
                        ? new SubtitleExtractor(parserFactory.create(formatFromPayload), formatFromPayload)
                        : new UnsupportedFormatExtractor(formatFromPayload)
        };
    }

    /**
     * Forwards a renderer capabilities change.
     *
     * @param event the renderer whose capabilities changed.
     */
    @Override
    public void onRendererCapabilitiesChanged(Renderer event) {
        // The listener hears of the forwarding renderer that wraps the one whose capabilities changed.
        ((RendererCapabilities.Listener) this.target).onRendererCapabilitiesChanged((ForwardingRenderer) this.payload);
    }

    /**
     * Every branch casts obj to Void and passes target, the ResultCallback in payload and that
     * result to a static method picked by kind: kind 1 goes to
     * ContentPlayerIntegrationManager.finishDestroy and kind 7 to
     * DummyContentPlayer.clearEventListeners.
     */
    @Override
    public void onResult(Object obj) {
        switch (this.kind) {
            case 1:
                {
                    ResultCallback callback = (ResultCallback) this.payload;
                    Void result = (Void) obj;
                    ContentPlayerIntegrationManager.finishDestroy(
                            (ContentPlayerIntegrationManager) this.target, callback, result);
                    return;
                }
            case 7:
                {
                    ResultCallback callback = (ResultCallback) this.payload;
                    Void result = (Void) obj;
                    DummyContentPlayer.clearEventListeners(
                            (DummyContentPlayer) this.target, callback, result);
                    return;
                }
            default:
                {
                    // Any kind other than 1 or 7 lands here and expects a ForwardingContentPlayer target.
                    ResultCallback callback = (ResultCallback) this.payload;
                    Void result = (Void) obj;
                    ForwardingContentPlayer.finishDestroy(
                            (ForwardingContentPlayer) this.target, callback, result);
                    return;
                }
        }
    }

    /**
     * Both branches make a fresh AtomicBoolean, give it to a CancellationListener registered on
     * the completer and to a CompleterRunnable wrapping the Function0 from payload, then submit
     * the runnable to the executor in target; the returned object becomes the future's debug tag.
     */
    @Override
    public Object attachCompleter(Completer completer) {
        switch (this.kind) {
            case 2:
                // The flag is created per call, so the listener and runnable of one future share
                // it with nothing else.
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                CancellationListener cancellationListener = new CancellationListener(atomicBoolean, 0);
                // With the direct executor the cancellation listener runs on whatever thread
                // cancels the future, without a hop to another executor.
                Executor directExecutor = MoreExecutors.directExecutor();
                completer.addCancellationListener(cancellationListener, directExecutor);
                ((Executor) this.target).execute(new CompleterRunnable(atomicBoolean, completer, (Function0) this.payload, 2));
                // This branch tags the future with the string "setForegroundAsync", while the
                // default branch tags it with Unit.INSTANCE.
                return "setForegroundAsync";
            default:
                AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
                // The listener gets 1 here where kind 2 passes 0, and the runnable below uses the
                // three-argument constructor instead of the four-argument one.
                CancellationListener cancellationListener2 = new CancellationListener(atomicBoolean2, 1);
                Executor directExecutor2 = MoreExecutors.directExecutor();
                completer.addCancellationListener(cancellationListener2, directExecutor2);
                ((ExecutorService) this.target).execute(new CompleterRunnable(atomicBoolean2, completer, (Function0) (Lambda) this.payload));
                return Unit.INSTANCE;
        }
    }

    /**
     * Serves as a ListenerSet event for one AnalyticsListener at a time, passing the EventTime in
     * target and the new value in payload to the callback chosen by kind; kind 11, like any value
     * outside 9 to 18, falls to onTrackSelectionParametersChanged.
     */
    @Override
    public final void invoke(Object obj) {
        switch (this.kind) {
            case 9:
                AnalyticsListener listener = (AnalyticsListener) obj;
                EventTime parametersTime = (EventTime) this.target;
                PlaybackParameters newParameters = (PlaybackParameters) this.payload;
                listener.onPlaybackParametersChanged(parametersTime, newParameters);
                return;
            case 10:
                AnalyticsListener listener2 = (AnalyticsListener) obj;
                EventTime commandsTime = (EventTime) this.target;
                Player.Commands newCommands = (Player.Commands) this.payload;
                listener2.onAvailableCommandsChanged(commandsTime, newCommands);
                return;
            case 12:
                AnalyticsListener listener3 = (AnalyticsListener) obj;
                EventTime metadataTime = (EventTime) this.target;
                Metadata newMetadata = (Metadata) this.payload;
                listener3.onMetadata(metadataTime, newMetadata);
                return;
            case 13:
                AnalyticsListener listener4 = (AnalyticsListener) obj;
                EventTime tracksTime = (EventTime) this.target;
                Tracks newTracks = (Tracks) this.payload;
                listener4.onTracksChanged(tracksTime, newTracks);
                return;
            case 14:
                AnalyticsListener listener5 = (AnalyticsListener) obj;
                EventTime cuesTime = (EventTime) this.target;
                // The raw ImmutableList goes to the list-taking onCues overload, whereas kind 16
                // sends a CueGroup to the other overload.
                ImmutableList cueList = (ImmutableList) this.payload;
                listener5.onCues(cuesTime, cueList);
                return;
            case 15:
                AnalyticsListener listener6 = (AnalyticsListener) obj;

                EventTime videoSizeTime = (EventTime) this.target;
                VideoSize newVideoSize = (VideoSize) this.payload;
                listener6.onVideoSizeChanged(videoSizeTime, newVideoSize);
                // Kind 15 reports the size twice, first as a VideoSize and then through the width
                // and height overload with 0 as the third int; a 1920 by 1080 size with ratio 1.0
                // becomes (1920, 1080, 0, 1.0).
                listener6.onVideoSizeChanged(videoSizeTime, newVideoSize.width, newVideoSize.height, 0,
                        newVideoSize.pixelWidthHeightRatio);
                return;
            case 16:
                AnalyticsListener listener7 = (AnalyticsListener) obj;
                EventTime cueGroupTime = (EventTime) this.target;
                CueGroup newCueGroup = (CueGroup) this.payload;
                listener7.onCues(cueGroupTime, newCueGroup);
                return;
            case 17:
                AnalyticsListener listener8 = (AnalyticsListener) obj;
                EventTime attributesTime = (EventTime) this.target;
                AudioAttributes newAudioAttributes = (AudioAttributes) this.payload;
                listener8.onAudioAttributesChanged(attributesTime, newAudioAttributes);
                return;
            case 18:
                AnalyticsListener listener9 = (AnalyticsListener) obj;
                EventTime mediaMetadataTime = (EventTime) this.target;
                MediaMetadata newMediaMetadata = (MediaMetadata) this.payload;
                listener9.onMediaMetadataChanged(mediaMetadataTime, newMediaMetadata);
                return;
            default:
                AnalyticsListener listener10 = (AnalyticsListener) obj;
                EventTime selectionTime = (EventTime) this.target;
                TrackSelectionParameters newSelectionParameters =
                        (TrackSelectionParameters) this.payload;
                listener10.onTrackSelectionParametersChanged(selectionTime, newSelectionParameters);
                return;
        }
    }

    /**
     * This constructor fixes kind at 3, which routes attachCompleter to its default branch. It
     * throws ClassCastException if action is not a Lambda.
     */
    public DispatchCallback(ExecutorService target, Function0 action) {
        kind = 3;
        this.target = target;
        // Storing the value as a Lambda lets the default branch of attachCompleter cast it back
        // through Lambda to Function0.
        payload = (Lambda) action;
    }
}
