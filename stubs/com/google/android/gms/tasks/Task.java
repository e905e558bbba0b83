// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which needs
// Google Play services on the device. Only the member the app calls.
package com.google.android.gms.tasks;

/** A task that has already completed successfully, so no failure listener is ever called. */
public class Task<T> {
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
