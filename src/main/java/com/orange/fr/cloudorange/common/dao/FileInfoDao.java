/*
 * Holds one typed string attached to a file: its own id, the id of the file it belongs to, a
 * FileInfoType of SHARE or LEGEND, and the value text, all set through unchecked setters.
 */
package com.orange.fr.cloudorange.common.dao;

public class FileInfoDao {

	public enum FileInfoType {
		SHARE, LEGEND
	}

	private String id;
	private String idFile;
	private FileInfoType type;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdFile() {
		return idFile;
	}

	public void setIdFile(String idFile) {
		this.idFile = idFile;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public FileInfoType getType() {
		return type;
	}

	public void setType(FileInfoType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "FileInfoDao [id=" + id + ", idFile=" + idFile + ", type=" + type + ", value=" + value + "]";
	}

}
