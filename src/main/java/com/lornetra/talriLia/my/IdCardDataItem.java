package com.lornetra.talriLia.my;

/**
 * Id card entry whose image bytes are set separately and stay null until setBinaryImage is called.
 */
public class IdCardDataItem extends MyTalriliaDataItem {

	/**
	 * The empty default is always replaced by the constructor, which may set it to null.
	 */
	private String mUuid = "";
	private String mProgramName;
	private String mMemberName;
	private byte[] mBinaryImage;

	public IdCardDataItem(String uuid, String programName, String memberName) {
		super();
		mUuid = uuid; 
		mProgramName = programName;
		mMemberName= memberName;
	}


	public String getMemberName() {
		return mMemberName;
	}


	public void setMemberName(String name) {
		mMemberName = name;
	}

	public String getProgramName() {
		return mProgramName;
	}

	public String getUuid() {
		return mUuid;
	}

	/** gets the binary'd image data for the id card; same as getBinaryImage
	 * 
	 * @return
	 */
	public byte[] getImage() {
		// Returns the same array that is stored, not a copy.
		return getBinaryImage();
	}

	/**
	 * gets the binary'd image data for the id card
	 * 
	 * @return
	 */
	public byte[] getBinaryImage() {
		return mBinaryImage;
	}

	public void setBinaryImage(byte[] binaryImage) {
		mBinaryImage = binaryImage;
	}
}
