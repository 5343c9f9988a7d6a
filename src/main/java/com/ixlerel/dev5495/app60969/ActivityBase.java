package com.ixlerel.dev5495.app60969;

/**
 * Marker for the app's screens; ActivityContract extends it. No member of it is called anywhere.
 */
public interface ActivityBase {
}
