/*
 * Detects whether a class of device content has changed since it was last checked, by keeping one
 * MD5 fingerprint per content-provider row in a local table. getDeviceFingerprints reads every row
 * of the type's content URI, turns it into a "name=value, " string and hashes it, while
 * getLocalFingerprints reads the stored set. hasChanged compares the two sets and then writes the
 * device state back through store by inserting, updating and deleting. Each call therefore both
 * reports and records a change, so a second call with nothing changed in between returns false.
 * clear wipes the table, which makes the next hasChanged report every device row as new.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Base64;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.database.PimFingerprintDao;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.ContentSource;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FingerprintManager
{

    /**
     * Lazily creates the single shared instance; synchronized so that two threads calling it first
     * at the same time cannot each build one.
     */
    public static synchronized FingerprintManager getInstance()
	{   
		if (null == instance)
		{   
			instance = new FingerprintManager();
		}
		return instance;
	}

	private static FingerprintManager instance = null;
	
	private static final AppLogger log = AppLogger.forClass(FingerprintManager.class);
	/**
	 * Table access for stored fingerprints; the records it returns and accepts are of the other
	 * PimFingerprintDao type, from the dao package.
	 */
	private PimFingerprintDao store = new PimFingerprintDao();

	public List<com.orange.fr.cloudorange.common.dao.PimFingerprintDao> getLocalFingerprints(ContentSource type) 
	{
		long start = new Date().getTime();
		
		// Reads only the rows stored for this type; the timing around this call feeds the debug
		// log and nothing else.
		List<com.orange.fr.cloudorange.common.dao.PimFingerprintDao> fingerprints = this.store.findByType(type);
		
		long executionTime = new Date().getTime() - start;
		log.debug("getLocalItemsFingerprint." + type.name(), fingerprints.size() + " items founds in database (execution time=" + executionTime + "ms)");
		
		return fingerprints;
	}

    /**
     * Builds a fresh fingerprint for every row the content provider returns for the type, querying
     * all columns with no filter or sort. A row that throws while being read or hashed is logged
     * and skipped, so the list can be shorter than the cursor. A null or empty cursor yields an
     * empty list, which hasChanged then treats as every stored item having been removed.
     */
    public List<com.orange.fr.cloudorange.common.dao.PimFingerprintDao> getDeviceFingerprints(ContentSource type)
    {
        List<com.orange.fr.cloudorange.common.dao.PimFingerprintDao> fingerprints = new ArrayList<com.orange.fr.cloudorange.common.dao.PimFingerprintDao>();
        
        long start = new Date().getTime();
        
        // Get all items for current type
        Cursor cursor = MyCo.getAppContext().getContentResolver().query(type.contentUri, null, null, null, null);

        // Verify that cursor is valid
        if ((cursor != null) && (cursor.moveToFirst()))
        {
            // For each items returned by search
            do 
            {   
                try
                {
                    // Get item id
                    long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    
                    // Compute fingerprint
                    String row = rowToString(cursor);
                    // getBytes uses the platform default charset; a NoSuchAlgorithmException from
                    // md5Base64 lands in the per-row catch below.
                    String md5 = md5Base64(row.getBytes());
                    
                    // Create record to store
                    com.orange.fr.cloudorange.common.dao.PimFingerprintDao fingerprint = new com.orange.fr.cloudorange.common.dao.PimFingerprintDao();
                    
                    fingerprint.setId(id);
                    fingerprint.setType(type);
                    fingerprint.setMd5(md5);
                    
                    // The full row text is kept only in debug builds, so that what fed the hash
                    // can be inspected.
                    if (DebugUtils.getDebugMode() == BuildEnvironment.Debug)
                    {
                        fingerprint.setColumns(row);
                    }
                    
                    fingerprints.add(fingerprint);
                }
                catch (Exception e)
                {
                    log.error("getDeviceItemsFingerprint." + type.name(), "Error while get items fingerprint", e);
                }
            }
            while(cursor.moveToNext());
        }

        // Closes the cursor whether or not it had rows.
        if (cursor != null) {
        	cursor.close();
        }

		long executionTime = new Date().getTime() - start;
		log.debug("getDeviceItemsFingerprint." + type.name(), fingerprints.size() + " items founds on device (execution time=" + executionTime + "ms)");

        return fingerprints;
    }

	public void clear() {
		log.info("clear", "Remove all PIM fingerprints");
		store.deleteAll();
	}

    /**
     * Returns true if any device row was added, changed or removed relative to the stored set, and
     * brings the store in line as it goes. Matching uses the records' equals and contains, and a
     * differing hash only counts when the device hash is non-null. Example: if the store holds A
     * with hash a and B, and the device holds A with hash a2 and a new C, then A is updated, C is
     * inserted, B is deleted and the result is true.
     */
    public boolean hasChanged(ContentSource type) 
	{
    	long start = new Date().getTime();
    	
		List<com.orange.fr.cloudorange.common.dao.PimFingerprintDao> fpStore = getLocalFingerprints(type);
		List<com.orange.fr.cloudorange.common.dao.PimFingerprintDao> fpDevice = getDeviceFingerprints(type);
		
    	boolean changed = false;
		
		for (com.orange.fr.cloudorange.common.dao.PimFingerprintDao deviceFingerprint : fpDevice)
		{
    		boolean found = false;
    		
    		for (com.orange.fr.cloudorange.common.dao.PimFingerprintDao storeFingerprint : fpStore)
    		{
    			// Every stored entry equal to the device entry is checked, not just the first; the
    			// nested loop costs stored-count times device-count comparisons.
    			if (deviceFingerprint.equals(storeFingerprint))
    			{
    				found = true;
    				// Writes the device record over the stored one, so the next call sees the new
    				// hash.
    				if ((deviceFingerprint.getMd5() != null) && (deviceFingerprint.getMd5().equals(storeFingerprint.getMd5()) == false))
    				{
						log.debug("hasChanged." + type.name(), "Detected changed " + type + " : " + storeFingerprint + " > " + deviceFingerprint);
    					this.store.update(deviceFingerprint);
    					changed = true;
    				}
    			}
    		}
    		
    		// No stored counterpart means the device row is new, so it is inserted.
    		if (!found)
    		{
    			log.debug("hasChanged." + type.name(), "New item found in device : " + deviceFingerprint);
    			this.store.insert(deviceFingerprint);
				changed = true;
    		}
		}
		
		// Walks the list read before the first pass, so entries inserted above are not revisited;
		// a stored entry with no equal device entry was removed on the device and is deleted.
		for (com.orange.fr.cloudorange.common.dao.PimFingerprintDao storeFingerprint : fpStore)
		{
			if (fpDevice.contains(storeFingerprint) == false)
			{
				log.debug("hasChanged." + type.name(), "Item removed from device : " + storeFingerprint);
				this.store.delete(storeFingerprint);
				changed = true;
			}
		}
		
		long executionTime = new Date().getTime() - start;
		log.info("hasChanged." + type.name(), "Has changed : " + changed + " (execution time=" + executionTime + "ms)");
    	
    	return changed;
	}

	/**
	 * Hashes the bytes with MD5 and returns the 16-byte digest as Base64 text using flag 0
	 * (Base64.DEFAULT), giving a short, fixed-length string per row.
	 */
	private String md5Base64(byte[] row) throws NoSuchAlgorithmException 
	{
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(row);
		byte[] md5 = digest.digest();
		
		return new String(Base64.encode(md5, 0));
	}
	
	/**
	 * Serialises the current cursor row as "name=value, " pairs in column order, reading every
	 * value with getString, so a null column appears as "null". For columns _id, body and
	 * timestamp with values 7, hi and 123, the result is "_id=7, body=hi, ". A change confined to
	 * the timestamp column therefore leaves the hash unchanged.
	 */
	private String rowToString(Cursor cursor) 
	{
		// String buffer to build the fingerprint with column data
        StringBuffer rowString = new StringBuffer();
        
        // List of column index to not treat when compute the fingerprint
        List<Integer> notToTreatIndex = new ArrayList<Integer>();
        
        // For each column
        for (int i=0; i<cursor.getColumnCount(); i++)
        {
        	// If current column is a timestamp => not treat it
        	String columnName = cursor.getColumnName(i);
        	// Timestamp columns are left out on every row. The name test is a case-sensitive
        	// substring match.
        	if ((columnName != null) && (columnName.contains("timestamp")))
        	{
        		// The skip list is rebuilt for each row, and an index is added just before its own
        		// test, so only the column being examined is ever skipped by it.
        		notToTreatIndex.add(i);
        	}
        	
        	// If current column is not in no to treat list, treat it
        	if (notToTreatIndex.contains(i) == false)
        	{
	        	// Get column value
	        	String columnValue = cursor.getString(i);
	        	
	        	// Add column value to buffer
	            rowString.append(columnName).append("=").append(columnValue).append(", ");
        	}
        }
        
        return rowString.toString();
    }

}
