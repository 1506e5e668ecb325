/*
 * Checked exception for a failed preference load or save, optionally carrying the SDK ResultType
 * behind it. getResultType returns null when none was given.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import com.orange.sync.fr.types.ResultType;

public class SyncException extends Exception
{
	// ===========================================================
	// Variables
	// ===========================================================
	private ResultType resultType = null;
	
	public SyncException(String msg, ResultType resultType) {
		super(msg);
		
		this.resultType = resultType;
	}
	
	public SyncException(Throwable cause, ResultType resultType)
	{
		super(cause);
		
		this.resultType = resultType;
	}
	
	/**
	 * Wraps the cause with no result type.
	 */
	public SyncException(Exception e)
	{
		this(e, null);
	}
	
	
	// ===========================================================
	// Getters
	// ===========================================================
		
	public ResultType getResultType()
	{
		return resultType;
	}
}
