/*
 * Deletes a batch of paths on a new worker thread for each execute call, then posts one combined
 * result to the callback on the main looper.
 */
package com.dalvitix.dev26.sinach;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are gone.
 */
public class DeleteFilesTask {

    public interface DeleteFilesCallback {
        void onResult(boolean success);
    }

    private final DeleteFilesCallback callback;

    public DeleteFilesTask(DeleteFilesCallback callback) {
        this.callback = callback;
    }

    public void execute(final String... paths) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean deleted = true;
                for (String path : paths) {
                    File file = new File(path);
                    // A file that is already missing counts as deleted. One path that remains is
                    // enough to make the result false, and the loop still tries the rest. With no
                    // paths the result is true.
                    deleted &= file.delete() || !file.exists();
                }
                final boolean success = deleted;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(success);
                    }
                });
            }
        }, "DeleteFilesTask").start();
    }
}
