package app.dispatch;

public final class VideoErrorEvent {

  /**
   * Mutable and null until assigned. Readers must handle the unset case.
   */
  public String url;

  /** The error text sent to the event channel. */
  public String message;
}
