/*
 * Abstract content provider base that holds a per-thread Boolean named inTransaction.
 */
package com.mivorio.dev325277.app455805;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
