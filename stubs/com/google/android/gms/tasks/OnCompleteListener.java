package com.google.android.gms.tasks;

/**
 * Stands in for Play services' task completion listener, which can't be had here.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
