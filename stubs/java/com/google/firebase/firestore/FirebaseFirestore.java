/*
 * Stand-in for Cloud Firestore (not served here): documents kept in memory by collection and id.
 * The "settings" collection starts with the documents of stubs/data/firestore_settings.json.
 * As the real one, it is started by its first use, and then refuses other settings.
 */
package com.google.firebase.firestore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    /**
     * Settings are only stored and compared; persistence changes nothing in this in-memory store.
     */
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private boolean started;

    private FirebaseFirestore() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/stubdata/firestore_settings.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> ids = seed.keys(); ids.hasNext(); ) {
                String id = ids.next();
                write("settings", id, toMap(seed.getJSONObject(id)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("firestore settings unreadable", e);
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        if (started && !settings.equals(this.settings)) {
            throw new IllegalStateException("FirebaseFirestore has already been started and its settings can no longer be changed");
        }
        this.settings = settings;
    }

    public synchronized CollectionReference collection(String name) {
        started = true;
        return new CollectionReference(this, name);
    }

    synchronized void write(String collection, String id, Map<String, Object> data) {
        collections.computeIfAbsent(collection, k -> new LinkedHashMap<>()).put(id, new HashMap<>(data));
    }

    synchronized List<QueryDocumentSnapshot> read(String collection) {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        Map<String, Map<String, Object>> docs = collections.get(collection);
        if (docs != null) {
            // Documents come back in insertion order; real Firestore orders query results by
            // document id.
            for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
                documents.add(new QueryDocumentSnapshot(doc.getKey(), new HashMap<>(doc.getValue())));
            }
        }
        return documents;
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            // JSON arrays are kept as their JSON text, not as lists, which is how real Firestore
            // returns arrays.
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value)
                    : value instanceof JSONArray ? value.toString() : value);
        }
        return map;
    }
}
