package app.dispatch;

/**
 * Host of a player that exposes the shared binding helper as `defaultHandler`.
 */
public interface PlayerHost {

  /** The shared binding helper. */
  PlayerHostBinding defaultHandler =
      PlayerHostBinding.INSTANCE;
}
