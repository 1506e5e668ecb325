/*
 * Carries an event's source action, its EventType and an optional serializable extra. The type is
 * kept as its ordinal and rebuilt through EventType.values(), so ordinal 2 returns the third
 * constant. Reordering that enum changes how stored payloads decode.
 */
package com.orange.fr.cloudorange.common.messaging;

import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.model.EventType;

import java.io.Serializable;

/**
 * Payload of a TopicMessage 
 */

public class TopicPayload implements Serializable{
	
	private Serializable extra;
	private int typeOrdinal;
	
	public Object getExtra(){
		return this.extra;
	}

	private ActionToStack source;
	
	public TopicPayload(ActionToStack source, EventType type){
		this.source = source;
		this.typeOrdinal = type.ordinal();
	}
	
	public TopicPayload(ActionToStack source, EventType type, Serializable extra){
		this.source = source;
		this.typeOrdinal = type.ordinal();
		
		this.extra = extra;
	}
	
	public EventType getType() {
		return EventType.values()[typeOrdinal];
	}
	
	public String getTypeName() {
		return EventType.values()[typeOrdinal].toString();
	}


	public ActionToStack getSource() {
		return source;
	}
	
	
	public String toString(){
		// Gives "TYPE / extra" when an extra is set, otherwise the type name alone.
		return this.getExtra()!= null? this.getTypeName() + " / " + this.getExtra().toString() : this.getTypeName(); 
	}
}
