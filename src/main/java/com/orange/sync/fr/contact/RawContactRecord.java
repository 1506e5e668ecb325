/*
 * A ContactKey name and phone plus the id of the raw contact holding them.
 */
package com.orange.sync.fr.contact;

public final class RawContactRecord extends ContactKey {
	
	long rawContactId;
	
	public RawContactRecord(long rawContactId, String name, String phone) {
		super(name, phone);
		this.rawContactId = rawContactId;
	}
}
