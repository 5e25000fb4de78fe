/*
 * Holds one note tied to a record id: its own id, that record id, an int category, a demo flag and
 * the note text. Every accessor is final, so subclasses cannot override them.
 */
package com.velveria.tdlink.tesilife.model;

public class MedicalRecordNote
{
	private int mId;

	private int mMedicalRecordId;

	private int mCategory;
	private int mIsDemo;

	/**
	 * Null until setContent is called.
	 */
	private String mContent;

	// ////////////////////////////////////////////////////////////////////////////////
	public final int getCategory()
	{
		return mCategory;
	}

	public final int getIsDemo()
	{
		return mIsDemo;
	}

	public final String getContent()
	{
		return mContent;
	}

	public final int getId()
	{
		return mId;
	}

	public final int getMedicalRecordId()
	{
		return mMedicalRecordId;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	public final void setCategory(int category)
	{
		mCategory = category;
	}

	public final void setContent(String content)
	{
		mContent = content;
	}

	public final void setId(int _id)
	{
		mId = _id;
	}

	public final void setMedicalRecordId(int medicalRecordId)
	{
		mMedicalRecordId = medicalRecordId;
	}

	public final void setIsDemo(int isDemo)
	{
		mIsDemo = isDemo;
	}
}
