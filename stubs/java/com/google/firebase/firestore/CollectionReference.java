/* Stand-in for Cloud Firestore's CollectionReference (not served here). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference {
    private final FirebaseFirestore db;
    private final String name;

    CollectionReference(FirebaseFirestore db, String name) {
        this.db = db;
        this.name = name;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, name, id);
    }

    /**
     * Reads in-memory documents at once; no server is asked.
     */
    public Task<QuerySnapshot> get() {
        return Task.forResult(new QuerySnapshot(db.read(name)));
    }
}
