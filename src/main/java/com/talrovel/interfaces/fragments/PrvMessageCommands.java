/*
 * Two calls that take a PrvMessage: one to show it, one after messages load.
 */
package com.talrovel.interfaces.fragments;

import com.talrovel.modelsgson.PrvMessage;

public interface PrvMessageCommands {
    void showMessage(PrvMessage item);
    void onMessagesLoaded(PrvMessage item);
}
