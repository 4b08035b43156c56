/*
 * Reports how GIF decoding ended: decoded, or out of memory.
 */
package com.talrovel.interfaces;

public interface GifLoadingIndicatorListener {

    void onGifDecoded();

    void outOfMemoryError();

}
