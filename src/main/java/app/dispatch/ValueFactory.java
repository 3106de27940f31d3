/*
 * Supplies the message codec shared by the plugin's channels: the Flutter standard codec extended
 * with type tags 129 to 136 for two enums and six message classes. Enums are written as their
 * code. Records are written as their tag followed by a list of their fields, which the reader
 * rebuilds in the same order.
 */
package app.dispatch;

import io.flutter.plugin.common.StandardMessageCodec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import kotlin.jvm.functions.Function0;

/** Makes a shared value by kind: kind 0 is the codec of the plugin's channels. */
public final class ValueFactory implements Function0<Object> {
  public final int kind;

  public ValueFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public Object invoke() {
    // Returns a new Codec on every call.
    return new Codec();
  }

  /** The standard codec plus the plugin's enums, messages and events, each as its own type. */
  public static final class Codec extends StandardMessageCodec {
    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      switch (type) {
        case (byte) 129:
          // Reads the raw code that writeValue sent and maps it back to the enum.
          return PlaybackState.stateLookup.ofRaw(((Number) readValue(buffer)).intValue());
        case (byte) 130:
          return StreamingFormat.formatLookup.ofRaw(((Number) readValue(buffer)).intValue());
        default:
          break;
      }
      // Java bytes are signed: (byte) 131 is -125 and (byte) 136 is -120, so a standard tag such
      // as 7 is above this range and goes to super.
      if (type < (byte) 131 || type > (byte) 136) {
        return super.readValueOfType(type, buffer);
      }
      // Every record tag is followed by a single list of fields.
      List<?> list = (List<?>) readValue(buffer);
      switch (type) {
        case (byte) 131:
          return new CreationOptions((String) list.get(0), (StreamingFormat) list.get(1),
              (Map) list.get(2), (String) list.get(3));
        case (byte) 132:
          // Number then longValue, since small values may arrive as Integer.
          return new TexturePlayerIds(((Number) list.get(0)).longValue(), ((Number) list.get(1)).longValue());
        case (byte) 133:
          return new InitializationEvent(((Number) list.get(0)).longValue(), ((Number) list.get(1)).longValue(),
              ((Number) list.get(2)).longValue(), ((Number) list.get(3)).longValue());
        case (byte) 134:
          return new PlaybackStateChangeEvent((PlaybackState) list.get(0));
        case (byte) 135:
          return new IsPlayingStateEvent((Boolean) list.get(0));
        default:
          // Only tag 136 can reach this branch after the range check.
          return new VideoViewCreationParams(((Number) list.get(0)).longValue());
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      if (value instanceof PlaybackState) {
        stream.write(129);
        // writeValue recurses, so an enum nested in a record, such as the format in
        // CreationOptions, gets its own tag.
        writeValue(stream, ((PlaybackState) value).code);
      } else if (value instanceof StreamingFormat) {
        stream.write(130);
        writeValue(stream, ((StreamingFormat) value).code);
      } else if (value instanceof CreationOptions) {
        stream.write(131);
        writeValue(stream, ((CreationOptions) value).toList());
      } else if (value instanceof TexturePlayerIds) {
        stream.write(132);
        writeValue(stream, ((TexturePlayerIds) value).toList());
      } else if (value instanceof InitializationEvent) {
        stream.write(133);
        writeValue(stream, ((InitializationEvent) value).toList());
      } else if (value instanceof PlaybackStateChangeEvent) {
        stream.write(134);
        // One-field events go out as a one-element list, matching list.get(0) on read.
        writeValue(stream, kotlin.collections.CollectionsKt.listOf(((PlaybackStateChangeEvent) value).state));
      } else if (value instanceof IsPlayingStateEvent) {
        stream.write(135);
        writeValue(stream, kotlin.collections.CollectionsKt.listOf(((IsPlayingStateEvent) value).isPlaying));
      } else if (value instanceof VideoViewCreationParams) {
        stream.write(136);
        writeValue(stream, kotlin.collections.CollectionsKt.listOf(((VideoViewCreationParams) value).playerId));
      } else {
        // Standard codec types; any other value makes StandardMessageCodec throw
        // IllegalArgumentException.
        super.writeValue(stream, value);
      }
    }
  }
}
