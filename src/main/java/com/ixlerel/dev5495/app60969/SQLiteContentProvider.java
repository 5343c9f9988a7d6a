/*
 * Abstract content provider base that keeps a per-thread transaction flag.
 */
package com.ixlerel.dev5495.app60969;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
