/*
 * Builds the three-item error reply: a ChannelError keeps its own code, message and details, while
 * any other throwable gets its simple class name, its toString, and its cause with stack trace.
 */
package errors;

import android.util.Log;
import app.channel.ChannelError;
import java.util.Arrays;
import java.util.List;

/** Turns an exception into the error reply of a channel: [code, message, details]. */
public final class ErrorWrapper {
  private ErrorWrapper() {}

  public static List<Object> wrap(Throwable exception) {
    if (exception instanceof ChannelError) {
      ChannelError error = (ChannelError) exception;
      return Arrays.asList(error.getCode(), error.getMessage(), error.getDetails());
    }
    return Arrays.asList(
        exception.getClass().getSimpleName(),
        exception.toString(),
        "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
  }
}
