/*
 * Converts a name to its constant; null or unmatched names print a stack trace and return null.
 */
package com.talrovel.enums;

public enum BackupMedia {
    BACKUP_PICTURES, BACKUP_MOVIES, BACKUP_PICTURES_AND_MOVIES;

    public static BackupMedia toEnum(String backUpMedia) {
        try {
            return BackupMedia.valueOf(backUpMedia);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
