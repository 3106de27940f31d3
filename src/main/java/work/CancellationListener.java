package work;

import java.util.concurrent.atomic.AtomicBoolean;

/** Marks a task cancelled when its future is cancelled, so the task does not run its block. */
public final class CancellationListener implements Runnable {
  private final AtomicBoolean cancelled;

  public CancellationListener(AtomicBoolean cancelled, int kind) {
    this.cancelled = cancelled;
  }

  @Override
  public void run() {
    cancelled.set(true);
  }
}
