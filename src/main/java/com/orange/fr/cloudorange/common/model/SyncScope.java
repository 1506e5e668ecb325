/*
 * Lists the scopes the client can synchronize. Each scope has a power-of-two bit, flags for the
 * status screen and for syncability, an optional media category and a launch mode. Static helpers
 * filter the constants by those flags and convert between a set of scopes and an int bitmask.
 * getLabel resolves the display name from the application's string resources.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Types of scopes which can be synchronized from client
 */
public enum SyncScope {
	Global(1, true, true, null, LaunchMode.LAUNCH_ON_START),
	Photo(2,true, false,  FileCategory.Picture, LaunchMode.NOT_LAUNCH_ON_START),
	Video(4, true, false, FileCategory.Video, LaunchMode.NOT_LAUNCH_ON_START),
	Contact(8, false, true, null, LaunchMode.LAUNCH_ON_START),
	Calendar(16, false, true, null, LaunchMode.LAUNCH_ON_START),
	Sms(32, false, true, null, LaunchMode.NOT_LAUNCH_ON_START),
	Unknown(1024, false, false, null, LaunchMode.LAUNCH_ON_START);

	private int bitValue;
	public LaunchMode launchMode;

	/** Scopes which are listed in status screen */
	public boolean listedInStatus;
	/** Scopes which can be synchronized */
	public boolean syncable;
	/** Media category of the scope, if any */
	public FileCategory mediaType;

	private SyncScope(int bitValue, boolean listedInStatus, boolean syncable, FileCategory mediaType, LaunchMode launchMode) {
		this.bitValue = bitValue;
		this.listedInStatus = listedInStatus;
		this.syncable = syncable;
		this.mediaType = mediaType;
		this.launchMode = launchMode;
	}

	/**
	 * Both list helpers keep declaration order because they walk values(). The listed scopes are
	 * Global, Photo and Video; the syncable ones are Global, Contact, Calendar and Sms.
	 */
	public static SyncScope[] getListedScopes() {
		List<SyncScope> tmp = new ArrayList<SyncScope>();
		for (SyncScope scope : values()) {
			if (scope.listedInStatus) {
				tmp.add(scope);
			}
		}
		return tmp.toArray(new SyncScope[0]);
	}

	public static SyncScope[] getSyncableScopes() {
		List<SyncScope> tmp = new ArrayList<>();
		for (SyncScope scope : values()) {
			if (scope.syncable) {
				tmp.add((scope));
			}
		}
		return tmp.toArray(new SyncScope[0]);
	}

	/**
	 * @return the bitValue
	 */
	public int getMediaTypeBitValue() {
		return this.bitValue;

	}

	/** Sums the bit values of the given scopes */
	public static int toBits(Set<SyncScope> scopes) {
		// A null or empty set gives 0. Set members are distinct and their bits do not overlap, so
		// the sum equals a bitwise OR; for example {Photo, Sms} gives 2 + 32 = 34.
		int value = 0;
		if (scopes != null && scopes.size() != 0) {
			for (SyncScope scope : scopes) {
				value  += scope.bitValue;
			}
		}
		return value;
	}

	public static Set<SyncScope> fromBits(int value) {
		Set<SyncScope> tmp = new HashSet<SyncScope>();
		// Walks from the largest bit (Unknown, 1024) down to Global, subtracting each bit that
		// still fits. This decodes sums correctly because the constants are declared in ascending
		// power-of-two order. Example: 37 yields Sms (5 left), then Video (1 left), then Global.
		// Zero or a negative value gives an empty set.
		for (int i = SyncScope.values().length - 1; i >= 0 ; i--) {
			SyncScope scope = SyncScope.values()[i];
			if (value >= scope.bitValue) {
				tmp.add(scope);
				value -= scope.bitValue;
			}
		}
		return tmp;
	}
	public static SyncScope fromBitValue(int bitValue) {

		// Only exact single-bit values match; a combined value such as 3 throws.
		for (int i = SyncScope.values().length - 1; i >= 0 ; i--) {
			SyncScope scope = SyncScope.values()[i];
			if (scope.bitValue == bitValue) {
				return scope;
			}
		}
		throw new IllegalArgumentException("Unkwown bitValue " + bitValue);
	}

	public String getLabel() {
		// Unknown has no case and so returns the empty string.
		String res = "";
		switch (this) {
			case Global:
				res = MyCo.getAppContext().getString(R.string.statusItemsSyncGeneral);
				break;
			case Calendar:
				res = MyCo.getAppContext().getString(R.string.statusItemsSyncMonAgenda);
				break;
			case Sms:
				res = MyCo.getAppContext().getString(R.string.statusItemsSyncMesSms);
				break;
			case Contact:
				res = MyCo.getAppContext().getString(R.string.statusItemsSyncMesContacts);
				break;
			case Photo:
				res = MyCo.getAppContext().getString(R.string.statusItemsSyncMesPhotos);
				break;
			case Video:
				res = MyCo.getAppContext().getString(R.string.statusItemsSyncMesVideos);
				break;
		}
		return res;
	}

	public enum LaunchMode {
		LAUNCH_ON_START,
		NOT_LAUNCH_ON_START
	}
}
