package app.dispatch;

/** Base of the events a player sends on its event channel. */
public abstract class PlayerEvent {}
