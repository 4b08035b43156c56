/*
 * Builds search results in two passes over the same reply: SavedFilesParser.parseList makes the
 * items, then this loop walks the "Files" array again and adds owner and folder fields to the item
 * at the matching position.
 */
package com.talrovel.helpers;

import com.talrovel.models.DownloadListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the "Files" array of a search reply into DownloadListItem objects: the file as
 * SavedFilesParser reads it, plus its owner and its folder.
 */
public class SearchResponseParser {

    /**
     * Throws when the reply has no "Files" array.
     */
    public static ArrayList<DownloadListItem> parseJsonToArrayList(JSONObject json) throws JSONException {
        ArrayList<DownloadListItem> result = SavedFilesParser.parseList(json);
        JSONArray files = json.getJSONArray("Files");

        // parseList skips entries that are not objects, so the rows are counted the same way.
        int row = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) {
                continue;
            }
            // Example: entries [object, 7, object] give items 0 and 1; the number at index 1 is
            // skipped without advancing row.
            DownloadListItem item = result.get(row++);

            JSONObject owner = file.optJSONObject("Owner");
            // Without an owner object the owner fields stay as parseList left them.
            if (owner != null) {
                item.setOwnerId(owner.optString("Id"));
                item.setOwnerName(owner.optString("Name"));
            }
            item.setFolderId(file.optString("FolderId"));
            item.setFolderName(file.optString("FolderName"));
        }
        return result;
    }
}
