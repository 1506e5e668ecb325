package com.orange.fr.cloudorange.common.dto;

import android.net.Uri;

import java.util.List;

/**
 * Used to store and to convert into/from Uri the parameters of a query call.
 * 
 */
public class QueryParams {
	private String table;
	private String groupBy;
	private String having;
	private String limit;
	private boolean useTransaction = false;
	
	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}
	public String getGroupBy() {
		return groupBy;
	}
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}
	public String getHaving() {
		return having;
	}
	public void setHaving(String having) {
		this.having = having;
	}
	public String getLimit() {
		return limit;
	}
	public void setLimit(String limit) {
		this.limit = limit;
	}
	
	public boolean isUseTransaction() {
		return useTransaction;
	}
	public void setUseTransaction(boolean useTransaction) {
		this.useTransaction = useTransaction;
	}
	/**
	 * Convert a Uri into QueryParams object with detailed parameters if they are specified.
	 */
	public static QueryParams fromUri(Uri uri){
		// Unknown keys are skipped, and every field not found keeps its default.
		QueryParams result = new QueryParams();
		List<String> paths = uri.getPathSegments();
		// Segments are read as key/value pairs, so a trailing key without a value is ignored. Keys
		// match case-insensitively, and a repeated key keeps its last value.
		for(int i = 0; i + 1 < paths.size(); i=i+2){
			if(paths.get(i).equalsIgnoreCase("table")){
				result.setTable(paths.get(i + 1));
			}else if(paths.get(i).equalsIgnoreCase("groupBy")){
				result.setGroupBy(paths.get(i + 1));
			}else if(paths.get(i).equalsIgnoreCase("having")){
				result.setHaving(paths.get(i + 1));
			}else if(paths.get(i).equalsIgnoreCase("limit")){
				result.setLimit(paths.get(i + 1));
			}else if(paths.get(i).equalsIgnoreCase("useTransaction")){
				result.setUseTransaction(Boolean.valueOf(paths.get(i + 1)));
			}
		}
		return result;
	}
	
	/**
	 * Convert this QueryParams object into a string path. All parameters will be converted into its string path equivalent if they are set.
	 */
	public String toPath(){
		// table is always written, giving "table/null" when unset. Example: table "files" with
		// limit "10" gives "table/files/limit/10".
		String result = "table/"+ getTable();
		
		// Values are written without escaping, so each must fit in one path segment to parse back
		// correctly.
		if(null != getGroupBy() && !"".equals(getGroupBy())){
			result += "/groupBy/" + getGroupBy();
		}
		
		if(null != getHaving() && !"".equals(getHaving())){
			result += "/having/" + getHaving();
		}
		
		if(null != getLimit() && !"".equals(getLimit())){
			result += "/limit/"+ getLimit();
		}
		
		// Written only when true; fromUri defaults to false, so leaving it out round-trips.
		if(isUseTransaction()){
			result += "/useTransaction/"+ isUseTransaction();
		}
		
		return result;
	}
}
