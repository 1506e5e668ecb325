/*
 * Serializable holder for the id of one file whose thumbnail should be downloaded; toString prints
 * that id in brackets.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

/**
 * Dto d'un item pour lequel on souhaite télécharger une miniature
 *
 */
public class DownloadThumbnailDto implements Serializable
{
	/**
	 * Protected, so subclasses can read and set it directly.
	 */
	protected String idFile;


	public String getIdFile()
	{
		return idFile;
	}

	public void setIdFile(String idFile)
	{
		this.idFile = idFile;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DownloadThumbnailDto [idFile=");
		builder.append(idFile);
		builder.append("]");
		return builder.toString();
	}
}
