/*
 * Holds one untyped target whose meaning depends on the constructor used: a string list that visit
 * fills and visitEnd flushes as an array, a reusable Timeline.Window that the window queries
 * overwrite on each call, or a non-null KotlinType or Annotations that getType and getAnnotations
 * return. The player helpers cast this to ExoPlayer, so calling them on an instance that is not an
 * ExoPlayer throws ClassCastException. The window helpers also need the Window target from kind 4.
 * The two fail methods build and throw the null errors used by the typed constructors and getters.
 */
package app.dispatch;

import android.content.Context;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass;
import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

import java.util.ArrayList;

/**
 * Abstract base holding a single target object. Depending on the constructor used,
 * the target is a list of collected strings, a timeline window, annotations or a type.
 * Player helpers cast this instance to ExoPlayer. The merged library classes' own supertypes
 * (Player, the kotlin-reflect visitor, receiver value and annotated types) and abstract methods
 * live in their libraries, so the media sources below implement only the two methods they have.
 */
public abstract class PlayerWrapper {
    /**
     * Each accessor casts this to the type it expects, so pairing an accessor with the wrong
     * constructor throws ClassCastException.
     */
    public Object target;

    public PlayerWrapper(Object target) {
        this.target = target;
    }

    /** Takes the collected strings; the string-array visitors of kotlin-reflect override it. */
    public void visitEnd(String[] strings) {
    }

    /**
     * TexturePlayer passes the builder's context here and installs the returned factory before
     * building its player.
     */
    public abstract MediaSource.Factory createMediaSourceFactory(Context context);

    public abstract MediaItem createMediaItem();

    /** Throws the error for a null receiver value argument or return value. */
    public static void failReceiverValueNull(int argIndex) {
        // The index picks the message. For 1 it is the return message with AbstractReceiverValue
        // and getType, and 2 gives getOriginal. Any other value, such as 0, gives the parameter
        // message for receiverType in the constructor.
        String format = argIndex != 1 && argIndex != 2
                ? "Argument for @NotNull parameter '%s' of %s.%s must not be null"
                : "@NotNull method %s.%s must not return null";
        Object[] args = new Object[argIndex != 1 && argIndex != 2 ? 3 : 2];
        if (argIndex != 1 && argIndex != 2) {
            args[0] = "receiverType";
        } else {
            args[0] = "kotlin/reflect/jvm/internal/impl/resolve/scopes/receivers/AbstractReceiverValue";
        }
        if (argIndex != 1) {
            if (argIndex != 2) {
                args[1] = "kotlin/reflect/jvm/internal/impl/resolve/scopes/receivers/AbstractReceiverValue";
            } else {
                args[1] = "getOriginal";
            }
        } else {
            args[1] = "getType";
        }
        if (argIndex != 1 && argIndex != 2) {
            args[2] = "<init>";
        }
        String message = String.format(format, args);
        // Null returns throw IllegalStateException and null arguments throw
        // IllegalArgumentException, so the method never returns normally.
        throw argIndex != 1 && argIndex != 2 ? new IllegalArgumentException(message) : new IllegalStateException(message);
    }

    /** Throws the error for a null annotations argument or return value. */
    public static void failAnnotationsNull(int argIndex) {
        // For index 1 the message reports a null return from getAnnotations and throws
        // IllegalStateException. Any other index reports a null annotations argument to the
        // constructor and throws IllegalArgumentException.
        String format = argIndex != 1 ? "Argument for @NotNull parameter '%s' of %s.%s must not be null"
                : "@NotNull method %s.%s must not return null";
        Object[] args = new Object[argIndex != 1 ? 3 : 2];
        if (argIndex != 1) {
            args[0] = "annotations";
        } else {
            args[0] = "kotlin/reflect/jvm/internal/impl/descriptors/annotations/AnnotatedImpl";
        }
        if (argIndex != 1) {
            args[1] = "kotlin/reflect/jvm/internal/impl/descriptors/annotations/AnnotatedImpl";
        } else {
            args[1] = "getAnnotations";
        }
        if (argIndex != 1) {
            args[2] = "<init>";
        }
        String message = String.format(format, args);
        throw argIndex != 1 ? new IllegalArgumentException(message) : new IllegalStateException(message);
    }

    public void visitClassLiteral(ClassLiteralValue cues) {
    }

    public boolean isCommandAvailable(int command) {
        ExoPlayer player = (ExoPlayer) this;
        return player.isCommandAvailable(command);
    }

    public void visitEnd() {
        // Needs the list target from the default-kind constructor; the collected strings are
        // copied into an array and handed to the overload that subclasses override.
        visitEnd((String[]) ((ArrayList) target).toArray(new String[0]));
    }

    public void visitEnum(ClassId enumClassId, Name enumEntryName) {

    }

    /**
     * Integer.MAX_VALUE as the end index removes every item from index 0 on, because media3 clamps
     * the end index to the playlist size.
     */
    public void clearMediaItems() {
        ((ExoPlayer) this).removeMediaItems(0, Integer.MAX_VALUE);
    }

    /**
     * Always seeks within the item the player is currently on, so positionMs is relative to that
     * item.
     */
    public void seekWithinWindow(int windowIndex, long positionMs) {
        ((ExoPlayer) this).seekTo(((ExoPlayer) this).getCurrentMediaItemIndex(), positionMs);
    }

    /**
     * An empty timeline returns false before getWindow, because there is no current window to
     * fill. The shared Window target is overwritten by each call.
     */
    public boolean isCurrentWindowDynamic() {
        ExoPlayer player = (ExoPlayer) this;
        Timeline timeline = player.getCurrentTimeline();
        return !timeline.isEmpty()
                && timeline.getWindow(player.getCurrentMediaItemIndex(), (Timeline.Window) target).isDynamic;
    }

    public boolean isCurrentWindowLive() {
        ExoPlayer player = (ExoPlayer) this;
        Timeline timeline = player.getCurrentTimeline();
        return !timeline.isEmpty()
                && timeline.getWindow(player.getCurrentMediaItemIndex(), (Timeline.Window) target).isLive();
    }

    /**
     * Example: on the last of three windows with repeat off, getNextWindowIndex returns -1 and the
     * result is false. With repeat-all it wraps to window 0 and the result is true.
     */
    public boolean hasNextWindow() {
        ExoPlayer player = (ExoPlayer) this;
        Timeline timeline = player.getCurrentTimeline();
        int windowIndex;
        if (timeline.isEmpty()) {
            windowIndex = -1;
        } else {
            int index = player.getCurrentMediaItemIndex();
            int currentRepeatMode = player.getRepeatMode();
            // Repeat-one counts as repeat-off when looking for a neighbouring window.
            int repeatMode = currentRepeatMode == 1 ? 0 : currentRepeatMode;
            windowIndex = timeline.getNextWindowIndex(index, repeatMode, false);
        }
        return windowIndex != -1;
    }

    /**
     * Same rules as hasNextWindow, mirrored. On the first window with repeat off the result is
     * false, and with repeat-all it wraps to the last window.
     */
    public boolean hasPreviousWindow() {
        ExoPlayer player = (ExoPlayer) this;
        Timeline timeline = player.getCurrentTimeline();
        int windowIndex;
        if (timeline.isEmpty()) {
            windowIndex = -1;
        } else {
            int index = player.getCurrentMediaItemIndex();
            int currentRepeatMode = player.getRepeatMode();
            // Repeat-one counts as repeat-off when looking for a neighbouring window.
            int repeatMode = currentRepeatMode == 1 ? 0 : currentRepeatMode;
            windowIndex = timeline.getPreviousWindowIndex(index, repeatMode, false);
        }
        return windowIndex != -1;
    }

    public void seekRelative(int windowIndex, long positionMs) {
        ExoPlayer player = (ExoPlayer) this;
        long position = player.getCurrentPosition() + positionMs;
        long duration = player.getDuration();

        // The unset duration sentinel means the length is unknown, so only the lower clamp
        // applies. Example: at 5000 with an offset of 10000 and a duration of 12000, the seek goes
        // to 12000. With an offset of -8000 the position would be -3000, and the seek goes to 0.
        long maxPosition = duration != -9223372036854775807L ? Math.min(position, duration) : position;
        seekWithinWindow(windowIndex, Math.max(maxPosition, 0L));
    }

    public void checkApplicationThread() {
        // Fails through Assertions.checkState when called from a thread whose looper is not the
        // player's application looper.
        Assertions.checkState(android.os.Looper.myLooper() == ((ExoPlayer) this).getApplicationLooper());
    }

    /**
     * Passing the unset time as the position makes ExoPlayer seek to the current item's default
     * start.
     */
    public void seekToDefaultPosition() {
        ((ExoPlayer) this).seekTo(((ExoPlayer) this).getCurrentMediaItemIndex(), -9223372036854775807L);
    }

    public boolean isPlayingNow() {
        ExoPlayer player = (ExoPlayer) this;
        // True only when the player is in state 3 (ready), wants to play, and has no suppression
        // reason (0).
        return player.getPlaybackState() == 3 && player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason() == 0;
    }

    public boolean isCurrentWindowSeekable() {
        ExoPlayer player = (ExoPlayer) this;
        Timeline timeline = player.getCurrentTimeline();
        return !timeline.isEmpty()
                && timeline.getWindow(player.getCurrentMediaItemIndex(), (Timeline.Window) target).isSeekable;
    }

    /**
     * Example: now is 100000 in Unix ms, the window started at 40000 and the content position is
     * 50000, giving an offset of 10000. An empty timeline or an unknown window start returns the
     * unset sentinel.
     */
    public long getCurrentLiveOffset() {
        ExoPlayer player = (ExoPlayer) this;
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return -9223372036854775807L;
        }
        int windowIndex = player.getCurrentMediaItemIndex();
        Timeline.Window window = (Timeline.Window) target;
        if (timeline.getWindow(windowIndex, window).windowStartTimeMs == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        return Util.getNowUnixTimeMs(window.elapsedRealtimeEpochOffsetMs) - window.windowStartTimeMs
                - player.getContentPosition();
    }

    /**
     * Rejects a null target through failAnnotationsNull(1), which throws IllegalStateException.
     */
    public Annotations getAnnotations() {
        Annotations annotations = (Annotations) target;
        if (annotations == null) {
            failAnnotationsNull(1);
            throw null;
        }
        return annotations;
    }

    public String getTitle() {
        return null;
    }

    /**
     * Same null handling as getAnnotations, through failReceiverValueNull(1).
     */
    public KotlinType getType() {
        KotlinType t = (KotlinType) target;
        if (t == null) {
            failReceiverValueNull(1);
            throw null;
        }
        return t;
    }

    public KotlinJvmBinaryClass.AnnotationArgumentVisitor visitAnnotation(ClassId classId) {
        return null;
    }

    public void pause() {
        ExoPlayer player = (ExoPlayer) this;
        player.setPlayWhenReady(false);
    }

    public void play() {
        ExoPlayer player = (ExoPlayer) this;
        player.setPlayWhenReady(true);
    }

    /**
     * 0 and 1 match RecyclerView's horizontal and vertical constants; any other value throws.
     */
    public static OrientationHelper createOrientationAdapter(RecyclerView.LayoutManager delegate, int orientation) {
        switch (orientation) {
            case 0:
                return OrientationHelper.createHorizontalHelper(delegate);
            case 1:
                return OrientationHelper.createVerticalHelper(delegate);
            default:
                throw new IllegalArgumentException("invalid orientation");
        }
    }

    /**
     * A null argument is rejected with index 0, which throws IllegalArgumentException naming the
     * receiverType parameter.
     */
    public PlayerWrapper(KotlinType delegate) {
        if (delegate == null) {
            failReceiverValueNull(0);
            throw null;
        }
        this.target = delegate;
    }

    /**
     * A null argument throws IllegalArgumentException naming the annotations parameter.
     */
    public PlayerWrapper(Annotations delegate) {
        if (delegate == null) {
            failAnnotationsNull(0);
            throw null;
        }
        target = delegate;
    }

    /** Kind 4 holds a reusable timeline window, any other kind a list of strings. */
    public PlayerWrapper(int kind) {
        // Only kind 4 gets the Window needed by the timeline queries; every other kind gets the
        // list used by visit and visitEnd.
        switch (kind) {
            case 4:
                target = new Timeline.Window();
                return;
            default:
                target = new ArrayList<>();
                return;
        }
    }

    /**
     * Leaves target null, so the list, window and typed accessors then fail on first use.
     */
    public PlayerWrapper() {
    }

    /**
     * Only String values are collected; values of other types are dropped without error.
     */
    public void visit(Object media) {
        if (media instanceof String) {
            ((ArrayList<String>) target).add((String) media);
        }
    }

}
