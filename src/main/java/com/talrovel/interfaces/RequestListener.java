/*
 * Generic request outcome: a typed response on success, an integer code on error.
 */
package com.talrovel.interfaces;

public interface RequestListener<T> {

    void onSuccess(T response);

    void onError(int errorCode);
}
