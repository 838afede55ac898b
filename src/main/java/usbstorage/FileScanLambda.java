/*
 * Wraps a set of captured scan values as a one-argument Kotlin function. When invoked, it casts
 * its argument to Long and passes it, together with the captured handler, manager, path, query,
 * depth, filters and start time, to CopyFilesToCacheContinuation.sendCopyProgressRelay, returning
 * that call's result.
 */
package usbstorage;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class FileScanLambda implements Function1 {
    public final Function1 handler;
    public final FileOperationManager owner;
    public final String rootPath;
    public final String query;
    public final int depth;
    public final List filters;
    public final long startTime;

    public FileScanLambda(Function1 handler, FileOperationManager owner, String rootPath, String query, int depth, List filters, long startTime) {
        this.handler = handler;
        this.owner = owner;
        this.rootPath = rootPath;
        this.query = query;
        this.depth = depth;
        this.filters = filters;
        this.startTime = startTime;
    }

    @Override
    public final Object invoke(Object value) {
        return CopyFilesToCacheContinuation.sendCopyProgressRelay(handler, owner, rootPath, query, depth, filters, startTime, (Long) value);
    }
}
