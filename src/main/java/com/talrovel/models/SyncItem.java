/*
 * Tracks sync progress as the index of the current file within the total number of files, plus an
 * upload state code.
 */
package com.talrovel.models;

public class SyncItem {
	private int mCurrentFile;
	private int mAllFiles;
	private int mUploadState;
	
	/**
	 * With no arguments, all three counters stay 0 until the setters are called.
	 */
	public SyncItem(){}
	
	/**
	 * Leaves the upload state at 0.
	 */
	public SyncItem(int currentItem, int allItem){
		mCurrentFile = currentItem;
		mAllFiles = allItem;
	}
	
	public int getAllFiles() {
		return mAllFiles;
	}
	public int getCurrentFile() {
		return mCurrentFile;
	}
	public int getUploadState() {
		return mUploadState;
	}
	
	public void setAllFiles(int allFiles) {
		this.mAllFiles = allFiles;
	}
	public void setCurrentFile(int currentFile) {
		this.mCurrentFile = currentFile;
	}
	public void setUploadState(int uploadState) {
		mUploadState = uploadState;
	}
}
