package com.google.firebase.iid;

import android.util.SparseArray;

import app.ipc.PendingRequest;

/**
 * Stand-in for firebase-iid's MessengerIpcClient connection (obfuscated in firebase-iid): the
 * requests waiting for a reply, by id.
 */
public class MessengerIpcConnection {
    public final SparseArray<PendingRequest> pendingRequests = new SparseArray<>();
    public boolean idle;

    /** Marks the connection idle once no request waits any more. */
    public synchronized void updateIdle() {
        idle = pendingRequests.size() == 0;
    }
}
