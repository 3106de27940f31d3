/*
 * Holds a stream's URI, format hint, HTTP headers and user agent as public final fields. equals,
 * hashCode and toList all work from the same four-element list in field order, and toString prints
 * the fields in that same order.
 */
package app.dispatch;

import java.util.List;
import java.util.Map;

public final class CreationOptions {
    public final String uri;
    public final StreamingFormat formatHint;
    /**
     * The constructor stores the map reference it is given, so later changes the caller makes to
     * that map show up here and in hashCode.
     */
    public final Map httpHeaders;
    public final String userAgent;

    public CreationOptions(String uri, StreamingFormat formatHint, Map httpHeaders, String userAgent) {
        this.uri = uri;
        this.formatHint = formatHint;
        this.httpHeaders = httpHeaders;
        this.userAgent = userAgent;
    }

    public final List toList() {
        return kotlin.collections.CollectionsKt.listOf(new Object[]{this.uri, this.formatHint, this.httpHeaders, this.userAgent});
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof CreationOptions)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // The type check runs before the identity shortcut, so null and objects of other classes
        // return false at once.
        return equality.DeepEquality.deepEquals(toList(), ((CreationOptions) obj).toList());
    }

    @Override
    public final int hashCode() {
        return toList().hashCode();
    }

    @Override
    public final String toString() {
        return "CreationOptions(uri=" + this.uri + ", formatHint=" + this.formatHint + ", httpHeaders=" + this.httpHeaders + ", userAgent=" + this.userAgent + ")";
    }
}
