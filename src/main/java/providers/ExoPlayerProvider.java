package providers;

import android.content.Context;
import app.dispatch.PlayerWrapper;

/** What a player is built from: the context, and the source whose media source factory it uses. */
public final class ExoPlayerProvider {
  public final int kind;
  public final Context context;
  public final PlayerWrapper source;

  public ExoPlayerProvider(int kind, Context context, PlayerWrapper source) {
    this.kind = kind;
    this.context = context;
    this.source = source;
  }
}
