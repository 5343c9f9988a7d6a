package com.ixlerel.dev5495.app60969;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;

import host.PodcastHost;

/**
 * Starts the stub podcast host (stubs/podcast-host) once for the test run; the feed names its port.
 */
final class TestHost {
    static final String BASE = "http://127.0.0.1:" + PodcastHost.DEFAULT_PORT + "/";

    static void start() throws IOException {
        try {
            PodcastHost.start(PodcastHost.DEFAULT_PORT, Paths.get("stubs/podcast-host/www"));
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this run
        }
    }
}
