/*
 * Defines the browsable content universes, each with a label resource, a storage tag, search and
 * tab-visibility flags, a media filter, a media type and a numeric id. fromId scans the constants
 * for a matching id and falls back to INVALID, whose own id is -1. The ids do not follow
 * declaration order: PHOTO is 1 and MUSIC is 3.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;

public enum Universe
{

	MY_DISK(
		R.string.universe_mydisk_label, 
		null, 
		false,
		MediaFilter.All,		
		null,
		true, 
		0
	),
	MUSIC(
		R.string.universe_music_label,
		"audio", 
		true, 
		MediaFilter.Music,
		MediaType.Music,
		true, 
		3
	),
	PHOTO(
		R.string.universe_photo_label, 
		"image", 
		true,
		MediaFilter.Photo,
		MediaType.Photo,
		false, 
		1
	),
	VIDEO(
		R.string.universe_video_label, 
		"video", 
		true, 
		MediaFilter.Video,
		MediaType.Video,
		false, 
		2
	),
	DOCUMENT(
		R.string.universe_document_label, 
		"other", 
		false, 
		MediaFilter.Document,
		MediaType.Document, 
		false, 
		4
	),
	INVALID(
		R.string.universe_invalid_label, 
		null, 
		false, 
		null,
		null,
		false,
		-1
	);	
	
	public int labelRes;
	public String storageTag;
	public boolean searchable;
	public MediaFilter filter;
	/**
	 * Holds a MediaType despite its name; it is null for MY_DISK and INVALID.
	 */
	public MediaType fileCategory;
	public boolean visibleInTab;
	public int id;
	
	private Universe(int labelRes, String storageTag, boolean searchable, MediaFilter filter, MediaType fileCategory, boolean visibleInTab, int id)
	{
		this.labelRes = labelRes;
		this.id = id;
		this.storageTag = storageTag;
		this.searchable = searchable;
		this.filter = filter;
		this.visibleInTab = visibleInTab;
		this.fileCategory = fileCategory;
	}
	
	public String getLabel()
	{
		return MyCo.getAppContext().getString(labelRes);
	}
	
	public static Universe fromId(int id)
	{
		for (Universe universe : Universe.values())
		{
			if(universe.id == id)
				return universe;
		}
		return Universe.INVALID;
	}

}
