package app.dispatch;

public final class MediaUrlHolder {

  /**
   * Mutable and null until assigned. Readers must handle the unset case.
   */
  public String url;
}
