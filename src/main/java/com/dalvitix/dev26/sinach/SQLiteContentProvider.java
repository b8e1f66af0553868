/*
 * Abstract ContentProvider base that keeps a separate Boolean flag for each thread.
 */
package com.dalvitix.dev26.sinach;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
	
    // Per-thread flag.
    private final ThreadLocal<Boolean> booleanPerThread = new ThreadLocal<Boolean>();
	
}
