/*
 * Fetches the synchronization state with no body and no listener. It passes 0 where the posting
 * requests in this package pass 1.
 */
package com.talrovel.requestsgson.sync;

import com.talrovel.modelsgson.GetBackupResponse;
import com.talrovel.requestsgson.BaseGsonRequest;

public class GetBackupMediaSyncRequest extends BaseGsonRequest<GetBackupResponse> {

    public static final String PATH = "/synchronization/state";

    public GetBackupMediaSyncRequest() {
        super(0, buildUrl(PATH), GetBackupResponse.class, null);
    }
}
