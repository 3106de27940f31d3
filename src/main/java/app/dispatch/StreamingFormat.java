package app.dispatch;

import formats.StreamingFormatLookup;

/**
 * Streaming media formats, each with its numeric code.
 */
public enum StreamingFormat {
    DASH(0),
    HLS(1),
    SS(2);

    StreamingFormat(int code) {
        this.code = code;
    }

    /**
     * Codes 0 to 2 follow declaration order, so code equals ordinal().
     */
    public final int code;
    public static final StreamingFormatLookup formatLookup = new StreamingFormatLookup();
}
