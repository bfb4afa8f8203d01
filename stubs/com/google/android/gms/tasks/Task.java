package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for Play services' task, which can't be had here: one that has finished, well or with an exception.
 * A listener added hears of it on the main thread, after addOnCompleteListener returns, unless the activity it is
 * bound to has finished by then.
 */
public class Task<T> {
    private final Exception myException;

    public Task(Exception exception) {
        myException = exception;
    }

    public boolean isSuccessful() {
        return myException == null;
    }

    public Exception getException() {
        return myException;
    }

    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
