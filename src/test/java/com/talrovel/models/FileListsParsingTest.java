/*
 * Robolectric tests for turning server JSON into DownloadListItem rows, once from a folder tree
 * page parsed by Gson and once from a search reply parsed by SearchResponseParser. Both tests
 * reuse the same FILE record, so the checks compare what each path takes from the same fields.
 */
package com.talrovel.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrovel.adapters.IconsAdapter;
import com.talrovel.enums.MediaType;
import com.talrovel.helpers.SearchResponseParser;
import com.talrovel.modelsgson.FilesFoldersResponse;
import com.talrovel.parser.GsonHelper;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileListsParsingTest {

	/**
	 * A single video file record that also names its own folder and owner, used by both tests.
	 */
	private static final String FILE = "{\"FileId\":7,\"FileName\":\"trip\",\"FileType\":\"mp4\",\"Size\":0,\"MediaType\":\"Video\","
			+ "\"ThumbnailImg\":\"t\",\"SmallThumbnailImg\":\"s\",\"StreamingUrl\":\"http://h/stream/7\",\"IsFileFreeForUser\":true,"
			+ "\"FolderId\":\"12\",\"FolderName\":\"Holidays\",\"Owner\":{\"Id\":\"3\",\"Name\":\"anna\"}}";

	@Test
	public void aTreePageListsFoldersThenFilesWithTheirParentAndOwner() {
		FilesFoldersResponse page = GsonHelper.getGson().fromJson("{\"FolderId\":\"12\",\"FolderName\":\"Holidays\",\"ParentId\":\"0\","
				+ "\"Owner\":{\"Id\":\"3\",\"Name\":\"anna\"},\"Folders\":[{\"FolderId\":\"14\",\"FolderName\":\"Private\",\"HasPassword\":true}],"
				+ "\"Files\":[" + FILE + "]}", FilesFoldersResponse.class);

		// ALL mode yields the folders first, then the files.
		ArrayList<DownloadListItem> rows = DownloadListItem.parseTreeRequest(page, DownloadListItem.TREE_MODE.ALL);
		assertEquals(2, rows.size());
		DownloadListItem folder = rows.get(0);
		assertFalse(folder.isFile());
		assertEquals("14", folder.getFolderId());
		assertEquals("Private", folder.getFolderName());
		assertTrue(folder.isHasPassword());
		// A folder with HasPassword set gets the locked icon.
		assertEquals(IconsAdapter.getIconId(IconsAdapter.ICON_TYPE_LOCKED), folder.getIconId());
		DownloadListItem file = rows.get(1);
		assertTrue(file.isFile());
		// The full name joins FileName and FileType with a dot, and the reported size is 1
		// although the JSON says 0.
		assertEquals("trip.mp4", file.getFileFullName());
		assertEquals(1, file.getFileSizeInBytes());
		assertEquals(MediaType.VIDEO, file.getMediaType());
		assertEquals("http://h/stream/7", file.getStreamUrl());
		for (DownloadListItem row : rows) {
			// Every row takes the page's own FolderId as its parent, not the page's ParentId "0",
			// and takes the page's Owner.
			assertEquals("12", row.getFolderParentId());
			assertEquals("3", row.getOwnerId());
		}
		// FOLDERS mode keeps only the folder, and FILES mode starts with the file.
		assertEquals(1, DownloadListItem.parseTreeRequest(page, DownloadListItem.TREE_MODE.FOLDERS).size());
		assertTrue(DownloadListItem.parseTreeRequest(page, DownloadListItem.TREE_MODE.FILES).get(0).isFile());
	}

	@Test
	public void aSearchHitKnowsItsOwnerAndFolder() throws Exception {
		ArrayList<DownloadListItem> hits = SearchResponseParser.parseJsonToArrayList(new JSONObject("{\"IsNextPageAvailable\":false,\"Files\":[" + FILE + "]}"));

		assertEquals(1, hits.size());
		DownloadListItem hit = hits.get(0);
		assertEquals(7, hit.getFileId());
		assertEquals("anna", hit.getOwnerName());
		assertEquals("3", hit.getOwnerId());
		// A search hit has no page around it, so its folder comes from the file record's own
		// FolderId and FolderName.
		assertEquals("12", hit.getFolderId());
		assertEquals("Holidays", hit.getFolderName());
		assertTrue(hit.isFreeTransfer());
		assertNull(hit.getSourceAccountId());
	}
}
