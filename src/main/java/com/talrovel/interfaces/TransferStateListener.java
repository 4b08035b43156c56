/*
 * Notified with an integer id when a transfer's status changes.
 */
package com.talrovel.interfaces;

public interface TransferStateListener {

    void transferStatusChanged(int id);

}
