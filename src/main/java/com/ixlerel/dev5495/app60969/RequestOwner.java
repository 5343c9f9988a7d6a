package com.ixlerel.dev5495.app60969;

import com.bumptech.glide.request.Request;

/**
 * Keeps the image request last started for a row, so it can be cleared when the row is reused.
 */
public interface RequestOwner {
    void setRequest(Request request);

    Request getRequest();
}
