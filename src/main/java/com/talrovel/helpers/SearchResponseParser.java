package com.talrovel.helpers;

import com.talrovel.models.DownloadListItem;
import com.talrovel.modelsgson.FolderDownloadFile;
import com.talrovel.parser.GsonHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the "Files" array of a search reply into DownloadListItem objects that also know their
 * owner and their folder.
 */
public class SearchResponseParser {

    /**
     * Throws when the reply has no "Files" array or an entry is not an object.
     */
    public static ArrayList<DownloadListItem> parseJsonToArrayList(JSONObject json) throws JSONException {
        ArrayList<DownloadListItem> result = new ArrayList<>();
        JSONArray files = json.getJSONArray("Files");

        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            DownloadListItem item = DownloadListItem.fromFolderDownloadFile(
                    GsonHelper.getGson().fromJson(file.toString(), FolderDownloadFile.class));

            JSONObject owner = file.optJSONObject("Owner");
            if (owner != null) {
                item.setOwnerId(owner.optString("Id"));
                item.setOwnerName(owner.optString("Name"));
            }
            item.setFolderId(file.optString("FolderId"));
            item.setFolderName(file.optString("FolderName"));

            result.add(item);
        }
        return result;
    }
}
