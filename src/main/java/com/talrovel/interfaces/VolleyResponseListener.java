/*
 * Deprecated callback receiving a request tag, a JSON object and a VolleyResponse for one reply.
 */
package com.talrovel.interfaces;

import com.talrovel.models.VolleyResponse;

import org.json.JSONObject;

@Deprecated
public interface VolleyResponseListener {
    void onResponse(String tag, JSONObject junk, VolleyResponse volleyResponse);
}
