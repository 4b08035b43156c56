/*
 * Callback pair for backup uploads: one per uploaded file, identified by its hash, and one for an
 * expired session.
 */
package com.talrovel.interfaces;

public interface BackupMediaUploadReceiver {

    void onFileUpload(String fileHash);

    void onSessionExpired();
}
