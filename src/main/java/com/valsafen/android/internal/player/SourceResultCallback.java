/*
 * Result callback bound to a source and its loader. The constructor that was used fixes the id and
 * so the handler: the source-first constructor sets id 1, routing to handleSourceResult, and the
 * loader-first constructor sets id 0, routing to handleLoaderResult.
 */
package com.valsafen.android.internal.player;

import com.valsafen.android.api.source.SourceDescription;
import com.valsafen.android.internal.util.ResultCallback;

public final class SourceResultCallback implements ResultCallback<Object> {

    public final int id;
    public final SourceDescription source;
    public final SourceLoader loader;

    /**
     * Argument order alone selects the id, so swapping the two arguments changes which
     * SourceLoader handler runs.
     */
    public SourceResultCallback(SourceDescription sourceDescription, SourceLoader sourceLoader) {
        this.id = 1;
        this.source = sourceDescription;
        this.loader = sourceLoader;
    }

    @Override
    public final void onResult(Object obj) {
        switch (this.id) {
            case 0:
                SourceLoader sourceLoader = this.loader;
                SourceLoader.handleLoaderResult(sourceLoader, this.source, (Void) obj);
                return;
            default:
                // handleSourceResult takes the source first and handleLoaderResult the loader
                // first, matching the argument order of the constructor that chose each branch.
                SourceDescription sourceDescription = this.source;
                Void result = (Void) obj;
                SourceLoader.handleSourceResult(sourceDescription, this.loader, result);
                return;
        }
    }

    public SourceResultCallback(SourceLoader sourceLoader, SourceDescription sourceDescription) {
        this.id = 0;
        this.loader = sourceLoader;
        this.source = sourceDescription;
    }
}
