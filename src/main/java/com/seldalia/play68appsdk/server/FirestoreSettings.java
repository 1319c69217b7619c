/*
 * Reads app settings from the Firestore "settings" collection into a process-wide map and writes
 * order records to two other collections. Only the writes are gated by cloudDbEnabled, which stays
 * false until init reads the enabling resource, so init must run first for any write to happen.
 * fetchSettings refreshes the shared settingsCache. After each fetch, getSettings serves either
 * the whole cache or one document's fields from it. All results go through notifyListener, which
 * drops them when no listener is given.
 */
package com.seldalia.play68appsdk.server;

import android.content.Context;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.interfaces.CommonDictCompleteListener;
import com.seldalia.play68appsdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public class FirestoreSettings {

    /**
     * Keyed by settings document id, with each document's field map as the value. Entries are
     * added or replaced on every successful fetch but never removed, so a document deleted on the
     * server stays cached.
     */
    private static final Map<String, Object> settingsCache = new HashMap<>();
    public static boolean cloudDbEnabled;

    public static void init(Context context) {
        cloudDbEnabled = Util.isEnable(context, R.string.pp_cloud_db_enable);
    }

    public static void writeOrderSync(String uid, String order) {
        if (!cloudDbEnabled) return;
        // Each call starts its own thread. set() replaces the whole document named by uid with a
        // single "order" field, and the outcome is only logged, never reported to the caller.
        Thread thread = new Thread(() -> {
            DocumentReference docRef = FirebaseFirestore.getInstance().collection("OrderSync")
                    .document(uid);

            Map<String, Object> data = new HashMap<>();
            data.put("order", order);
            docRef.set(data).addOnSuccessListener(aVoid -> {
                Util.log("db write ok");
            }).addOnFailureListener(e -> {
                Util.log("db write error");
                e.printStackTrace();
            });
        });
        thread.start();
    }

    public static void writeOrderConsume(String packageName, String json) {
        if (!cloudDbEnabled) return;
        Thread thread = new Thread(() -> {
            // The document id is the MD5 of the package name, so each package has one document
            // whose tokenJson field is overwritten by every later write.
            DocumentReference docRef = FirebaseFirestore
                    .getInstance()
                    .collection("OrderConsume")
                    .document(Util.md5(packageName));

            Map<String, Object> data = new HashMap<>();
            data.put("tokenJson", json);

            docRef.set(data)
                    .addOnSuccessListener(aVoid -> {
                        Util.log("db write ok");
                    })
                    .addOnFailureListener(e -> {
                        Util.log("db write error");
                        e.printStackTrace();
                    });

        });
        thread.start();
    }

    public static void getSettings(String key, CommonDictCompleteListener completeListener) {
        fetchSettings((code, map) -> {
            // The cache is checked rather than the fetch's code, so after a failed fetch the
            // values from an earlier successful one are still served with 0. Only a cache that was
            // never filled yields 68003.
            if (settingsCache.isEmpty()) {
                notifyListener(completeListener, 68003, null);
                return;
            }
            if (key == null) {
                // The cache itself, not a copy, also when this fetch failed.
                notifyListener(completeListener, 0, settingsCache);
                return;
            }
            if (settingsCache.containsKey(key)) {
                Object object = settingsCache.get(key);
                // A shallow copy of the document's fields, so callers cannot add or remove entries
                // in the cached document. A cached value that is not a map yields an empty map,
                // still reported with 0.
                Map<String, Object> mapCopy = new HashMap<>();
                if (object instanceof Map) {
                    try {
                        Map<String, Object> document = (Map<String, Object>) object;
                        for (Object fieldKey : document.keySet()) {
                            mapCopy.put(fieldKey.toString(), document.get(fieldKey));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                notifyListener(completeListener, 0, mapCopy);
            } else {
                notifyListener(completeListener, 68003, null);
            }
        });
    }

    public static void fetchSettings(CommonDictCompleteListener completeListener) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // With persistence off, get() reads from the server and not from a local cache. This is
        // applied on every fetch, so these settings must be identical wherever this Firestore
        // instance is configured. Once an order write has started the instance, its settings
        // can no longer change and the fetch goes on with them.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        try {
            db.setFirestoreSettings(settings);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        db.collection("settings")
                .get()
                .addOnCompleteListener(task -> {
                    // Each document is stored under its id, overwriting the previous map for that
                    // id. The listener then receives the shared cache itself, not a copy.
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            String docId = document.getId();
                            Map<String, Object> docData = document.getData();
                            settingsCache.put(docId, docData);
                        }
                        Util.log("settingsMap: " + settingsCache);
                        notifyListener(completeListener, 0, settingsCache);
                    } else {
                        notifyListener(completeListener, 68002, null);
                        Util.log("get failed with " + task.getException());
                    }
                });
    }

    private static void notifyListener(CommonDictCompleteListener listener, int completeId, Map<String, Object> map) {
        if (listener != null) listener.onComplete(completeId, map);
    }
}
