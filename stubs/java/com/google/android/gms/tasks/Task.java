// Stand-in for Google Play services' Task (Play services can't be had here): a small real
// completable result. Listeners added before completion run when it completes, later ones at once.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        task.setException(e);
        return task;
    }

    public void setResult(T result) {
        this.result = result;
        finish();
    }

    public void setException(Exception e) {
        this.exception = e;
        finish();
    }

    /**
     * Listeners run here at once, on the thread that completes the task; Play services posts them
     * to the main thread.
     */
    private void finish() {
        complete = true;
        for (Runnable r : pending) {
            r.run();
        }
        pending.clear();
    }

    private void whenComplete(Runnable r) {
        if (complete) {
            r.run();
        } else {
            pending.add(r);
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * An unfinished task gives null here, not IllegalStateException as in Play services; a failed
     * one throws IllegalStateException, not RuntimeExecutionException.
     */
    public T getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        whenComplete(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
        whenComplete(new Runnable() {
            public void run() {
                if (exception == null) listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, final OnFailureListener listener) {
        whenComplete(new Runnable() {
            public void run() {
                if (exception != null) listener.onFailure(exception);
            }
        });
        return this;
    }
}
