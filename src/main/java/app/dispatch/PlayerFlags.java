package app.dispatch;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.container.ObuParser;

import java.nio.ByteBuffer;

/** Holds a kind and an enabled flag. */
public final class PlayerFlags {
  /**
   * Records which constructor built the instance: 0 for the default, 1 for the boolean one, 2 for
   * the stream chunk, or the given kind id.
   */
  public final int kind;

  public PlayerFlags() {
    this.kind = 0;
  }

  public boolean enabled;

  /**
   * enabled stays false here. Kind 4 stands for the wake lock manager and any other kind for the
   * wifi lock manager; media3 keeps both private and ExoPlayer.Builder.setWakeMode makes them. Both
   * create a handler on the looper.
   */
  public PlayerFlags(Context context, Looper looper, Clock clock, int kindid) {
    this.kind = kindid;
    switch (kindid) {
      case 4:
        clock.createHandler(looper, null);
        return;
      default:
        clock.createHandler(looper, null);
        return;
    }
  }


  public PlayerFlags(boolean enabled) {
    kind = 1;
    this.enabled = enabled;
  }

  /** Reads the leading header bits of the chunk and derives the enabled flag from them. */
  public PlayerFlags(ObuParser.SequenceHeader rendererCapabilities, ObuParser.Obu obu) {
    kind = 2;
    // Only chunk types 6 and 3 are accepted. Any other type fails the argument check.
    Assertions.checkArgument(obu.type == 6
        || obu.type == 3);
    ByteBuffer byteBuffer = obu.payload;
    // Reads at most 4 bytes through a read-only view, so the chunk buffer's own position does not
    // move.
    byte[] headerBytes = new byte[Math.min(4, byteBuffer.remaining())];
    byteBuffer.asReadOnlyBuffer().get(headerBytes);
    ParsableBitArray reader = new ParsableBitArray(headerBytes, headerBytes.length);
    if (rendererCapabilities.reducedStillPictureHeader) {
      throw new UnsupportedOperationException();
    }
    // A set first bit stops parsing, with enabled false.
    if (reader.readBit()) {
      enabled = false;
      return;
    }
    int type = reader.readBits(2);
    boolean hasHeader = reader.readBit();
    if (rendererCapabilities.decoderModelInfoPresentFlag) {
      throw new UnsupportedOperationException();
    }
    // Without the header bit, enabled becomes true and no further bits are read.
    if (!hasHeader) {
      this.enabled = true;
      return;
    }
    // For types 3 and 0 no bit is consumed here, which shifts every later read.
    boolean errorResilientMode = type == 3 || type == 0 || reader.readBit();
    reader.skipBit();
    if (!rendererCapabilities.seqForceScreenContentTools) {
      throw new UnsupportedOperationException();
    }
    if (reader.readBit()) {
      if (!rendererCapabilities.seqForceIntegerMv) {
        throw new UnsupportedOperationException();
      }
      reader.skipBit();
    }
    if (rendererCapabilities.frameIdNumbersPresentFlag) {
      throw new UnsupportedOperationException();
    }
    if (type != 3) {
      reader.skipBit();
    }
    reader.skipBits(rendererCapabilities.orderHintBits);
    if (type != 2 && type != 0 && !errorResilientMode) {
      reader.skipBits(3);
    }
    // Types 3 and 0 count as enabled. Other types read 8 more bits and are enabled when that value
    // is nonzero.
    this.enabled = (type != 3 && type != 0 ? reader.readBits(8) : 255) != 0;
  }

  public void setEnabled(boolean val) {
    switch (kind) {
      case 3:
        if (enabled != val) {
          enabled = val;
        }
        return;
      default:
        if (enabled != val) {
          enabled = val;
        }
        return;
    }
  }
}
