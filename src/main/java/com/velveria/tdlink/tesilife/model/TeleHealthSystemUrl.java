/*
 * Holds one site entry: id, site name, URL, an encryption flag and a key byte array, each behind a
 * plain getter and setter.
 */
package com.velveria.tdlink.tesilife.model;

/**
 * DB 遠距照護Url檔 Model
 * */
public class TeleHealthSystemUrl
{
	private int _mId;

	private boolean mEncryption;

	/**
	 * Stored and returned by reference, so changing the returned array changes this object's key.
	 */
	private byte[] mEncryptionKey;

	private String mSiteName;
	private String mUrl;

	// ////////////////////////////////////////////////////////////////////////////////
	public byte[] getEncryptionKey()
	{
		return mEncryptionKey;
	}

	public int getId()
	{
		return _mId;
	}

	public String getSiteName()
	{
		return mSiteName;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public boolean isEncryption()
	{
		return mEncryption;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	public void setEncryption(boolean encryption)
	{
		mEncryption = encryption;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		mEncryptionKey = encryptionKey;
	}

	public void setId(int _id)
	{
		_mId = _id;
	}

	public void setSiteName(String siteName)
	{
		mSiteName = siteName;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}
}
