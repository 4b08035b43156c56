/*
 * Holds one filter's settings: a FiltersType category, a file extension, a size range in megabytes
 * and an account-search flag, for the use given by one of the TYPE_ constants. The constructor
 * resets everything to the defaults set by setDefaultFilter, and isFilterEnabled checks whether
 * the current settings still match those defaults. The class implements Parcelable, so
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.talrovel.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.talrovel.enums.FiltersType;

public class FilterItem implements Parcelable{

	public static final int TYPE_DOWNLOAD = 0;
	public static final int TYPE_SEARCH = 1;
	public static final int TYPE_UPLOAD = 2;

	private FiltersType mFiltersType;
	private String mFileExtension;
	private int mType;
    private int mSizeFrom;
    private int mSizeTo;
    private boolean mAccountSearch;
	private boolean mCustomFilterEnabled;
	
	public FilterItem(int type){
		mType = type;
		setDefaultFilter();
	}
	
	public String getFileExtension(){
		return mFileExtension;
	}

	public FiltersType getFiltersType() {
		return mFiltersType;
	}

	public boolean getIsAccountSearch(){
		return mAccountSearch;
	}
	
	public int getSizeFrom() {
		return mSizeFrom;
	}
	
	/**
	 * Sizes are kept in megabytes and converted with int arithmetic. For example, 5 becomes 5 *
	 * 1024 * 1024 = 5242880 bytes, and the result stays in int range only up to 2047.
	 */
	public int getSizeFromInBytes() {
        return mSizeFrom * 1024 * 1024;
	}
	
	public int getSizeTo() {
		return mSizeTo;
	}
	
	public int getSizeToInBytes() {
        return mSizeTo * 1024 * 1024;
	}
	
	public int getType(){
		return mType;
	}
	
	/**
	 * Recomputes mCustomFilterEnabled and stores it on each call. It is false only when the type
	 * is TYPE_ALL, both sizes are 0 and account search is off. The file extension is not checked.
	 */
	public boolean isFilterEnabled(){
		mCustomFilterEnabled = true;
		if (mFiltersType == FiltersType.TYPE_ALL && mSizeFrom == 0 && mSizeTo == 0 && !mAccountSearch){
			mCustomFilterEnabled = false;
		}
		return mCustomFilterEnabled;
	}

	public void setIsAccountSearch(boolean isAccount){
		mAccountSearch = isAccount;
	}

	/**
	 * The constructor also calls this. mType is left as it is, so a reset filter keeps its use.
	 */
	public void setDefaultFilter(){
		mFiltersType = FiltersType.TYPE_ALL;
		mFileExtension = null;
		mSizeFrom = 0;
		mSizeTo = 0;
		mCustomFilterEnabled = false;
		mAccountSearch = false;
	}

	public void setFileExtension(String fileExtention){
		mFileExtension = fileExtention;
	}

	public void setFiltersType(FiltersType filtersType) {
		mFiltersType = filtersType;
	}

	public void setSizeFrom(int sizeFrom){
		mSizeFrom = sizeFrom;
	}

	public void setSizeTo(int sizeTo){
		mSizeTo = sizeTo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum is written as its ordinal, with -1 for null, so reordering FiltersType changes
		// how values already in a parcel are read back.
		dest.writeInt(this.mFiltersType == null ? -1 : this.mFiltersType.ordinal());
		dest.writeString(this.mFileExtension);
		dest.writeInt(this.mType);
		dest.writeInt(this.mSizeFrom);
		dest.writeInt(this.mSizeTo);
		dest.writeByte(this.mAccountSearch ? (byte) 1 : (byte) 0);
		dest.writeByte(this.mCustomFilterEnabled ? (byte) 1 : (byte) 0);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Changing one side without
	 * the other mixes up the fields.
	 */
	protected FilterItem(Parcel in) {
		int tmpMFiltersType = in.readInt();
		this.mFiltersType = tmpMFiltersType == -1 ? null : FiltersType.values()[tmpMFiltersType];
		this.mFileExtension = in.readString();
		this.mType = in.readInt();
		this.mSizeFrom = in.readInt();
		this.mSizeTo = in.readInt();
		this.mAccountSearch = in.readByte() != 0;
		this.mCustomFilterEnabled = in.readByte() != 0;
	}

	public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
		@Override
		public FilterItem createFromParcel(Parcel source) {
			return new FilterItem(source);
		}

		@Override
		public FilterItem[] newArray(int size) {
			return new FilterItem[size];
		}
	};
}
