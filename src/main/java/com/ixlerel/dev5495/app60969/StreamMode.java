package com.ixlerel.dev5495.app60969;

/**
 * How Play starts a remote episode that is not in the cache: stream it, or download it and play when done.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
