// Stand-in for Google Play services Tasks (play-services-tasks). Every stand-in Task is created
// already complete, either with a result or with the exception it failed with; listeners are
// called at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    // A successful, completed task (used by the other stand-ins).
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    // A failed, completed task (used by the other stand-ins).
    public static <T> Task<T> forException(Exception exception) {
        return new Task<T>(null, exception);
    }

    // Throws the failure if it is of the given type; any other failure is wrapped unchecked.
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            // Play services wraps other failures in RuntimeExecutionException instead.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // The activity is ignored; Play services uses it to remove the listener when the activity
        // stops.
        listener.onComplete(this);
        return this;
    }
}
