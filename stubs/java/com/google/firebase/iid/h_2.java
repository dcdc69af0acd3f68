package com.google.firebase.iid;

import android.util.SparseArray;

import app.ipc.PendingRequest;

/**
 * Stand-in for firebase-iid's MessengerIpcClient connection (obfuscated in firebase-iid): the
 * requests waiting for a reply, by id.
 */
public class h_2 {
    public final SparseArray<PendingRequest> e = new SparseArray<>();
    public boolean idle;

    /** Marks the connection idle once no request waits any more. */
    public synchronized void c() {
        idle = e.size() == 0;
    }
}
