/*
 * Abstract ContentProvider base that keeps a transaction flag per thread.
 */
package com.mivorio.dev459376.app683979;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
