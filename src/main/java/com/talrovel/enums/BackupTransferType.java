/*
 * Parses a transfer-type name into its constant; null or unmatched names print a stack trace and
 * yield null.
 */
package com.talrovel.enums;

public enum BackupTransferType {
    TRANSFER_OVER_WIFI, TRANSFER_OVER_WIFI_AND_3G;

    public static BackupTransferType toEnum(String transferType) {
        try {
            return BackupTransferType.valueOf(transferType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
