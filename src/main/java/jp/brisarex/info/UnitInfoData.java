/*
 * Holds one category of unit information: a type key, a display title, a comment and an ordered
 * list of string values, where the first value serves as the default.
 */
package jp.brisarex.info;

import java.util.LinkedList;

public class UnitInfoData {

	private LinkedList<String> lstData = new LinkedList<String>();
	private String infoType = "";
	private String title = "";
	private String comment = "";

	public UnitInfoData(String type) {
		this.infoType = type;
	}

	public String getInfoType() {
		return this.infoType;
	}
	
	public void add(String data) {
		lstData.add(data);
	}

	public String get() {
		// Returns null when empty, whereas get(int) throws for any index outside the list.
		if (size() == 0) {
			return null;
		}
		return lstData.get(0);
	}

	public String get(int i) {
		return lstData.get(i);
	}

	public int size() {
		return lstData.size();
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The live list is returned, so anything added through it shows up in size and get.
	 */
	public LinkedList<String> getDataList() {
		return lstData;
	}
	
}
