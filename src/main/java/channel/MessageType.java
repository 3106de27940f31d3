package channel;

/** The commands of the host API, each with its raw code on the channel. */
public enum MessageType {
  PLAY(0),
  PAUSE(1),
  DISPOSE(2);

  public final int raw;

  MessageType(int raw) {
    this.raw = raw;
  }
}
