package app.dispatch;

/** A mode that a service provider hands out, by its number. */
public final class ModeValue {
  public final int mode;

  public ModeValue(int mode) {
    this.mode = mode;
  }
}
