package app.dispatch;

/**
 * Host of a player that exposes the shared binding helper as `defaultHandler`.
 */
public interface PlayerHost {

  /** The shared binding helper. */
  PlayerHostBinding defaultHandler =
      PlayerHostBinding.INSTANCE;

  void seekTo(long positionMs);

  void setVolume(double volume);

  void setPlaybackSpeed(double speed);

  void setLooping(boolean looping);
}
