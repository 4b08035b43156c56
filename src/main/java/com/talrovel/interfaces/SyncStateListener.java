/*
 * Notified when sync data changes, with an integer id and the updated SyncItem.
 */
package com.talrovel.interfaces;

import com.talrovel.models.SyncItem;

public interface SyncStateListener {

    void syncDataChanged(int id, final SyncItem listItem);
}
