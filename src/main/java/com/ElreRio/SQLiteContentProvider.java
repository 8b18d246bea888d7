/*
 * Abstract ContentProvider base that keeps one transaction flag per thread.
 */
package com.ElreRio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
