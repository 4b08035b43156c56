/*
 * Single callback signalled when transfer information changes.
 */
package com.talrovel.interfaces.purchase;

public interface PurchaseUpdateTransferInfoListener {

    void onTransferChange();
}
