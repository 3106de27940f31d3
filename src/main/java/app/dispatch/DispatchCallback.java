package app.dispatch;

import analytics.AnalyticsCollector;
import analytics.AnalyticsEvents;
import analytics.PlaybackEventTime;
import analytics.PlayerAnalyticsListener;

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
import androidx.media3.exoplayer.source.K;
import androidx.media3.exoplayer.source.L_2;
import androidx.media3.exoplayer.source.q_2;
import androidx.media3.exoplayer.source.z_2;

import builders.EventBuilder;

import callbacks.CompositeCallback;

import collect.FixedList;

import com.valsafen.android.internal.util.ResultCallback;

import core.Unit;

import exoplayer.PlaybackRenderer;
import exoplayer.PlayerInstance;
import exoplayer.RendererCapabilitiesListener;

import extractor.Extractor;
import extractor.ExtractorFactory;

import fallback.UnsupportedFormatExtractor;

import foreground.ForegroundRequest;

import functions.Action;

import futures.CancellationFuture;
import futures.Completer;
import futures.FutureResolver;

import lambda.LambdaBase;

import listeners.IterationFinishedEvent;
import listeners.ListenerConsumer;
import listeners.ListenerEvent;

import metrics.DropReason;

import persistence.DatabaseFunction;
import persistence.EventMetadata;
import persistence.EventStore;
import persistence.PersistedEvent;

import subtitle.SubtitleExtractor;
import subtitle.SubtitleParserFactory;

import synchronization.CriticalSection;

import tasks.CompleterRunnable;

import text.CueGroup;

import transport.Event;
import transport.TransportContext;

import uploader.Uploader;

import work.CancellationListener;
import work.DirectExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared callback whose behaviour in each method is selected by {@link #kind}.
 */
public final class DispatchCallback implements ResultCallback, FutureResolver, RendererCapabilitiesListener,
        ExtractorFactory, ListenerEvent, IterationFinishedEvent, ListenerConsumer, CriticalSection, DatabaseFunction {

    /**
     * kind selects the branch in each multi-branch method: call uses 20 or anything else, onResult
     * uses 1, 7 or anything else, setForeground uses 2 or anything else, and invoke uses 9 to 18
     * or anything else. target and payload must have the types that branch casts to, or the call
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchCallback(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public Object call() {
        switch (kind) {
            case 20:
                {
                    EventStore store = (EventStore) ((Uploader) this.target).eventStore;
                    Iterable<Long> idsToDelete = (Iterable<Long>) this.payload;
                    // An empty id collection runs no statement at all.
                    if (idsToDelete.iterator().hasNext()) {
                        String query = "DELETE FROM events WHERE _id in " + EventStore.toIdList(idsToDelete);
                        store.getDb().compileStatement(query).execute();
                    }
                    return null;
                }
            default:
                {
                    Uploader dispatcher = (Uploader) this.target;
                    HashMap<String, Integer> errors = (HashMap<String, Integer>) this.payload;

                    for (Map.Entry<String, Integer> entry : errors.entrySet()) {
                        // The map value becomes the context id, widened from int to long, and the
                        // key is the message. A null value throws NullPointerException on
                        // unboxing.
                        long contextId = (long) entry.getValue().intValue();
                        // Every entry is recorded with the same drop reason, whatever its message.
                        DropReason errorCode = DropReason.INVALID_PAYLOD;
                        String errorMessage = entry.getKey();

                        ((EventStore) dispatcher.metricsStore).recordDroppedEvent(contextId, errorMessage, errorCode);
                    }
                    return null;
                }
        }
    }

    @Override
    public void accept(Object obj) {
        L_2 mediaSourceEventListener = (L_2) obj;

        K eventDispatcher = (K) this.target;

        int windowIndex = eventDispatcher.a;

        z_2 loadEventInfo = (z_2) this.payload;

        mediaSourceEventListener.e(windowIndex, eventDispatcher.b, loadEventInfo);
    }

    @Override
    public Object apply(Object o) {
        SQLiteDatabase db = (SQLiteDatabase) o;
        EventStore store = (EventStore) this.target;

        ArrayList<PersistedEvent> outArray = new ArrayList<>();
        TransportContext transportContext = (TransportContext) this.payload;

        // A null id leaves outArray empty, but the metadata query below still runs.
        Long contextId = EventStore.getTransportContextId(db, transportContext);

        if (contextId != null) {
            // At most loadBatchSize rows are read for this context, passed as the query's limit.
            Cursor cursor = db.query("events",
                    new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code", "inline"},
                    "context_id = ?",
                    new String[]{String.valueOf(contextId)},
                    null, null, null, String.valueOf(store.config.loadBatchSize));

            EventStore.tryWithCursor(cursor, new CompositeCallback(store, outArray, transportContext, 7));
        }

        // Build query for metadata
        HashMap<Long, Set<EventMetadata>> metadataMap = new HashMap<>();
        StringBuilder inBuilder = new StringBuilder();
        inBuilder.append("event_id IN (");
        int i = 0;
        // The event ids are joined with commas and no trailing comma. For example, ids 3, 5 and 8
        // give "event_id IN (3,5,8)".
        while (i < outArray.size()) {
            inBuilder.append(outArray.get(i).id);
            if (i < outArray.size() - 1) {
                inBuilder.append(',');
            }
            i++;
        }
        inBuilder.append(')');

        Cursor metadataCursor = db.query("event_metadata", new String[]{"event_id", "name", "value"},
                inBuilder.toString(), null, null, null, null);

        // The cursor is closed in finally even if reading a row throws.
        try {
            while (metadataCursor.moveToNext()) {
                long eventId = metadataCursor.getLong(0);
                Set<EventMetadata> set = metadataMap.get(eventId);

                // Rows are grouped by event id, and the first row seen for an id creates its set.
                if (set == null) {
                    set = new HashSet<>();
                    metadataMap.put(eventId, set);
                }
                set.add(new EventMetadata(metadataCursor.getString(1), metadataCursor.getString(2)));
            }
        } finally {
            metadataCursor.close();
        }

        // Update outArray with metadata
        ListIterator<PersistedEvent> arrayIterator = outArray.listIterator();
        while (arrayIterator.hasNext()) {
            PersistedEvent item = arrayIterator.next();

            // Events with no metadata rows keep their original object.
            if (!metadataMap.containsKey(item.id)) continue;

            EventBuilder builder = item.event.toBuilder();
            long itemId = item.id;
            for (EventMetadata metadata : metadataMap.get(itemId)) {
                builder.addMetadata(metadata.name, metadata.value);
            }
            Event metadata = builder.build();
            // set replaces the element in place, so the result keeps the order and size of the
            // rows read from events.
            arrayIterator.set(new PersistedEvent(itemId, item.transportContext, metadata));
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
    public void onIterationFinished(Object eventListener, androidx.media3.common.m_2 events) {
        PlayerAnalyticsListener eventListener1 = (PlayerAnalyticsListener) eventListener;
        // The event flags are paired with the collector's stored event times, and the player
        // passed to listeners is the payload.
        AnalyticsEvents analyticsEvents = new AnalyticsEvents(events, ((AnalyticsCollector) this.target).eventTimes);
        eventListener1.onEvents((PlayerInstance) this.payload, analyticsEvents);
    }

    /**
     * returns array of extractor instances.
     *
     * @return An array of extractor instances.
     */
    @Override
    public Extractor[] createExtractors() {
        // This method always returns an array of exactly one extractor.
        q_2 mediaSourceFactory = (q_2) this.target;
        SubtitleParserFactory parserFactory = mediaSourceFactory.c;

        Format formatFromPayload = (Format) this.payload;

        // Supported subtitle formats get a parsing extractor, others a fallback one
        return new Extractor[] {
                parserFactory.supportsFormat(formatFromPayload)
                        ? new SubtitleExtractor(mediaSourceFactory.c.create(formatFromPayload), null)
                        : new UnsupportedFormatExtractor(formatFromPayload)
        };
    }

    /**
     * Forwards a renderer capabilities change.
     *
     * @param event the renderer whose capabilities changed.
     */
    @Override
    public void onRendererCapabilitiesChanged(PlaybackRenderer event) {
        com.valsafen.android.internal.render.e_2.a((RendererCapabilitiesListener) this.target,
                (com.valsafen.android.internal.render.e_2) this.payload, event);
    }

    @Override
    public void onResult(Object obj) {
        switch (this.kind) {
            case 1:
                {
                    ResultCallback callback = (ResultCallback) this.payload;
                    // obj must be null or a Void; anything else throws ClassCastException.
                    Void result = (Void) obj;
                    com.valsafen.android.internal.integration.c_2.a(
                            (com.valsafen.android.internal.integration.c_2) this.target, callback, result);
                    return;
                }
            case 7:
                {
                    ResultCallback callback = (ResultCallback) this.payload;
                    Void result = (Void) obj;
                    com.valsafen.android.internal.player.i.a(
                            (com.valsafen.android.internal.player.i) this.target, callback, result);
                    return;
                }
            default:
                {
                    // Any kind other than 1 or 7 lands here and expects a target of type k_2.
                    ResultCallback callback = (ResultCallback) this.payload;
                    Void result = (Void) obj;
                    com.valsafen.android.internal.player.k_2.a(
                            (com.valsafen.android.internal.player.k_2) this.target, callback, result);
                    return;
                }
        }
    }

    @Override
    public Object setForeground(Completer completer) {
        switch (this.kind) {
            case 2:
                // The cancellation listener and the runnable that does the work share this flag.
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                CancellationListener cancellationListener = new CancellationListener(atomicBoolean, 0);
                DirectExecutor directExecutor = DirectExecutor.INSTANCE;
                CancellationFuture cancellationFuture = completer.cancellationFuture;
                // With no cancellation future, no listener is added, but the task is still
                // submitted.
                if (cancellationFuture != null) {
                    cancellationFuture.addListener(cancellationListener, directExecutor);
                }
                ((Executor) this.target).execute(new CompleterRunnable(atomicBoolean, completer, (ForegroundRequest) this.payload, 2));
                // This branch returns a label string; the other branch returns Unit.INSTANCE.
                return "setForegroundAsync";
            // Objects built by the two-argument constructor have kind 3 and always take this
            // branch, with an ExecutorService target and an Action payload.
            default:
                AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
                CancellationListener cancellationListener2 = new CancellationListener(atomicBoolean2, 1);
                DirectExecutor directExecutor2 = DirectExecutor.INSTANCE;
                CancellationFuture cancellationFuture2 = completer.cancellationFuture;
                if (cancellationFuture2 != null) {
                    cancellationFuture2.addListener(cancellationListener2, directExecutor2);
                }
                ((ExecutorService) this.target).execute(new CompleterRunnable(atomicBoolean2, completer, (Action) (LambdaBase) this.payload));
                return Unit.INSTANCE;
        }
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.kind) {
            case 9:
                PlayerAnalyticsListener listener = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo = (PlaybackEventTime) this.target;
                PlaybackParameters loadEventInfo2 = (PlaybackParameters) this.payload;
                listener.onPlaybackParametersChanged(loadEventInfo, loadEventInfo2);
                return;
            case 10:
                PlayerAnalyticsListener listener2 = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo3 = (PlaybackEventTime) this.target;
                Player.Commands loadEventInfo4 = (Player.Commands) this.payload;
                listener2.onAvailableCommandsChanged(loadEventInfo3, loadEventInfo4);
                return;
            case 12:
                PlayerAnalyticsListener listener3 = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo5 = (PlaybackEventTime) this.target;
                Metadata loadEventInfo6 = (Metadata) this.payload;
                listener3.onMetadata(loadEventInfo5, loadEventInfo6);
                return;
            case 13:
                PlayerAnalyticsListener listener4 = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo7 = (PlaybackEventTime) this.target;
                Tracks loadEventInfo8 = (Tracks) this.payload;
                listener4.onTracksChanged(loadEventInfo7, loadEventInfo8);
                return;
            case 14:
                PlayerAnalyticsListener listener5 = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo9 = (PlaybackEventTime) this.target;
                FixedList loadEventInfo10 = (FixedList) this.payload;
                // Kinds 14 and 16 both call onCues and differ only in payload type.
                listener5.onCues(loadEventInfo9, loadEventInfo10);
                return;
            case 15:
                PlayerAnalyticsListener listener6 = (PlayerAnalyticsListener) obj;

                PlaybackEventTime loadEventInfo11 = (PlaybackEventTime) this.target;
                VideoSize loadEventInfo12 = (VideoSize) this.payload;
                listener6.onVideoSizeChanged(loadEventInfo11, loadEventInfo12);
                // Both overloads are called, so a listener implementing either one sees the
                // change. The fourth argument is always 0.
                listener6.onVideoSizeChanged(loadEventInfo11, loadEventInfo12.width, loadEventInfo12.height, 0,
                        loadEventInfo12.pixelWidthHeightRatio);
                return;
            case 16:
                PlayerAnalyticsListener listener7 = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo13 = (PlaybackEventTime) this.target;
                CueGroup loadEventInfo14 = (CueGroup) this.payload;
                listener7.onCues(loadEventInfo13, loadEventInfo14);
                return;
            case 17:
                PlayerAnalyticsListener listener8 = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo15 = (PlaybackEventTime) this.target;
                AudioAttributes loadEventInfo16 = (AudioAttributes) this.payload;
                listener8.onAudioAttributesChanged(loadEventInfo15, loadEventInfo16);
                return;
            case 18:
                PlayerAnalyticsListener listener9 = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo17 = (PlaybackEventTime) this.target;
                MediaMetadata loadEventInfo18 = (MediaMetadata) this.payload;
                listener9.onMediaMetadataChanged(loadEventInfo17, loadEventInfo18);
                return;
            // Any kind not listed above dispatches track selection parameters.
            default:
                PlayerAnalyticsListener listener10 = (PlayerAnalyticsListener) obj;
                PlaybackEventTime loadEventInfo19 = (PlaybackEventTime) this.target;
                com.valsafen.android.internal.trackselection.b_2.b_3 loadEventInfo20 =
                        (com.valsafen.android.internal.trackselection.b_2.b_3) this.payload;
                listener10.onTrackSelectionParametersChanged(loadEventInfo19, loadEventInfo20);
                return;
        }
    }

    /**
     * This constructor fixes kind at 3, which routes setForeground to its default branch. It
     * throws ClassCastException if action is not a LambdaBase.
     */
    public DispatchCallback(ExecutorService target, Action action) {
        kind = 3;
        this.target = target;
        payload = (LambdaBase) action;
    }
}
