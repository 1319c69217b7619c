/*
 * Stand-in for Firebase Installations (not served here): one random installation id per process;
 * its auth token is made from that id and a counter that a forced refresh raises.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();
    private final String installationId = UUID.randomUUID().toString();
    private int tokenVersion;

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public String getInstallationId() {
        return installationId;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (forceRefresh) tokenVersion++;
        return Task.forResult(new InstallationTokenResult(installationId + "." + tokenVersion));
    }
}
