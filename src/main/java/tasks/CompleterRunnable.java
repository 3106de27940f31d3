package tasks;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;

/**
 * Runs a block unless its future was cancelled first, and completes the future with the block's
 * value or the throwable it threw.
 */
public final class CompleterRunnable implements Runnable {
  private final AtomicBoolean cancelled;
  private final Completer<Object> completer;
  private final Function0<?> block;

  public CompleterRunnable(AtomicBoolean cancelled, Completer<Object> completer, Function0<?> block, int kind) {
    this(cancelled, completer, block);
  }

  public CompleterRunnable(AtomicBoolean cancelled, Completer<Object> completer, Function0<?> block) {
    this.cancelled = cancelled;
    this.completer = completer;
    this.block = block;
  }

  @Override
  public void run() {
    if (cancelled.get()) {
      return;
    }
    try {
      completer.set(block.invoke());
    } catch (Throwable t) {
      completer.setException(t);
    }
  }
}
