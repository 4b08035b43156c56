/*
 * Turns a JSON response holding a "Files" array into DownloadListItem objects, one per object
 * element, in array order. Missing fields fall back to org.json defaults (0, false or an empty
 * string). The media type string picks the icon through IconsAdapter and decides which thumbnail
 * and streaming URLs are copied onto the item.
 */
package com.talrovel.helpers;

import com.talrovel.adapters.IconsAdapter;
import com.talrovel.enums.MediaType;
import com.talrovel.models.DownloadListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedFilesParser {

    public static ArrayList<DownloadListItem> parseList(JSONObject json) {
        ArrayList<DownloadListItem> result = new ArrayList<>();

        // Stays null when json is null or has no "Files" array, in which case an empty list is
        // returned.
        JSONArray files = null;

        if (json != null) {

            try {

                files = json.getJSONArray("Files");
            }
            catch (JSONException e) {

                e.printStackTrace();
            }
        }

        if (files != null) {

            for (int i = 0; i < files.length(); i++) {

                // optJSONObject gives null for elements that are not objects, and those are
                // skipped without a placeholder.
                JSONObject file = files.optJSONObject(i);

                if (file != null) {

                    long fileId = file.optLong("FileId");
                    long fileSize = file.optLong("Size");
                    // A missing, zero or negative size becomes 1, so every item gets a positive
                    // size.
                    fileSize = fileSize > 0 ? fileSize : 1;

                    String fileName = file.optString("FileName");
                    // FileType is reduced to lowercase letters and digits, e.g. ".MP4" becomes
                    // "mp4".
                    String fileExtension = StringHelper.getCleanFileExtension(file.optString("FileType"));
                    String thumbSrc = file.optString("ThumbnailImg");
                    String smallThumbUrl = file.optString("SmallThumbnailImg");
                    String streamingUrl = file.optString("StreamingUrl");

                    // An absent MediaType reads as an empty string, which matches none of the
                    // branches below, so such an item gets no thumbnail or stream URL.
                    String mediaType = file.optString("MediaType");
                    int iconId = IconsAdapter.getIconId(mediaType);
                    boolean isFree = file.optBoolean("IsFileFreeForUser");
                    boolean isCopied = file.optBoolean("IsCopied");

                    // Without a SourceAccount object the id stays null, while the name and avatar
                    // stay empty strings.
                    String sourceAccountId = null;
                    String sourceAccountName = "";
                    String sourceAccountPicture = "";

                    JSONObject sourceAccount = file.optJSONObject("SourceAccount");

                    if (sourceAccount != null){

                        sourceAccountId = sourceAccount.optString("Id");
                        sourceAccountName = sourceAccount.optString("Name");
                        sourceAccountPicture = sourceAccount.optString("AvatarUrl");
                    }

                    DownloadListItem item = new DownloadListItem(iconId,
                                                                 fileId,
                                                                 fileName,
                                                                 fileExtension,
                                                                 fileSize,
                                                                 isFree,
                                                                 isCopied);
                    item.setMediaType(mediaType);
                    item.setSourceAccountId(sourceAccountId);
                    item.setSourceAccountName(sourceAccountName);
                    item.setSourceAvatarUrl(sourceAccountPicture);

                    // Images and gifs get thumbnails, video gets a stream and thumbnails, and music
                    // gets only a stream. Other media types get none of these.
                    if (mediaType.equals(MediaType.IMAGE.getName()) || mediaType.equals(MediaType.ANIMATED_GIF.getName())) {

                        item.setThumbUrl(thumbSrc);
                        item.setSmallThumbUrl(smallThumbUrl);
                    }
                    else if (mediaType.equals(MediaType.VIDEO.getName())) {

                        item.setStreamingUrl(streamingUrl);
                        item.setThumbUrl(thumbSrc);
                        item.setSmallThumbUrl(smallThumbUrl);
                    }
                    else if (mediaType.equals(MediaType.MUSIC.getName())) {

                        item.setStreamingUrl(streamingUrl);
                    }

                    // Each object element is added, whatever its media type.
                    result.add(item);
                }
            }
        }
        return result;
    }
}
