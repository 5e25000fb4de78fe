/*
 * Holds one note: its numeric id, a NoteCategory and the note text. The setters store values
 * without checks.
 */
package com.velveria.tdlink.tesilife.vo;

import com.velveria.tdlink.tesilife.constant.TDLinkEnum.NoteCategory;

public class MedicalRecordNoteVO {
	private int mMedicalRecordNoteId;
	private NoteCategory mNoteCategory;
	private String mContent;
	
	public int getMedicalRecordNoteId() {
		return mMedicalRecordNoteId;
	}
	public NoteCategory getNoteCategory() {
		return mNoteCategory;
	}
	public String getContent() {
		return mContent;
	}
	
	public void setMedicalRecordNoteId(int medicalRecordNoteId) {
		this.mMedicalRecordNoteId = medicalRecordNoteId;
	}
	public void setNoteCategory(NoteCategory noteCategory) {
		this.mNoteCategory = noteCategory;
	}
	public void setContent(String content) {
		this.mContent = content;
	}
	
}
