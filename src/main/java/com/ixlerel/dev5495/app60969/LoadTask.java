package com.ixlerel.dev5495.app60969;

/**
 * A running track-info load (MetadataTask, AssetLoadTask, MetadataLoadTask) that a screen keeps so it can cancel it.
 */
public interface LoadTask {
    /** AsyncTask.cancel. */
    boolean cancel(boolean mayInterruptIfRunning);
}
