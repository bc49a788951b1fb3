/*
 * Stand-in for Google Play services' Task (outside code that can't be had here): a result that
 * completes once, with success and failure listeners run on the main thread. setResult and
 * setException are the completing side that the other stand-ins call.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean done;
    private T result;
    private Exception error;
    private final List<Runnable> waiting = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        return listen(() -> { if (error == null) l.onSuccess(result); });
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        return listen(() -> { if (error != null) l.onFailure(error); });
    }

    private synchronized Task<T> listen(Runnable r) {
        if (done) main.post(r); else waiting.add(r);
        return this;
    }

    public void setResult(T value) { complete(value, null); }

    public void setException(Exception e) { complete(null, e); }

    private synchronized void complete(T value, Exception e) {
        if (done) return;
        done = true;
        result = value;
        error = e;
        for (Runnable r : waiting) main.post(r);
        waiting.clear();
    }
}
