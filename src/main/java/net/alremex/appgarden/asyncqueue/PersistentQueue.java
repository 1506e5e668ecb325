package net.alremex.appgarden.asyncqueue;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

/**
 * Base of a queue that is persistent on the disk.
 * The entries must implement the {@link PersistentEntry} interface.
 *  
 *
 */
public abstract class PersistentQueue {
    /**
     * COUNT defragments every n removals; TIME defragments once the interval in ms has passed
     * since the last defragmentation.
     */
    public enum DefragmentIntervalMode {
		COUNT,
		TIME
	}
	protected String contextKey;

	private DefragmentIntervalMode defragmentIntervalMode = DefragmentIntervalMode.TIME;
	private long defragmentIntervalCount = 0;
	private long defragmentIntervalTime = 30000; // 30 seconds
	/**
	 * A removal count in COUNT mode, a timestamp in ms in TIME mode. Starting at 0 in TIME mode
	 * makes the first removal defragment.
	 */
	private long defragmentIntervalFromLastCall = 0;
	private boolean removeSinceLastDefragmentation = false;

	protected LinkedList<PersistentEntry> list = new LinkedList<PersistentEntry>();
    /**
     * With count = 3 every third removal defragments; count <= 1 defragments on every removal.
     */
    public void setDefragmentIntervalCount(long count) {
		this.defragmentIntervalMode = DefragmentIntervalMode.COUNT;
		this.defragmentIntervalCount = count;
		this.defragmentIntervalTime = 0;
		this.defragmentIntervalFromLastCall = 0;
	}

    /**
     * intervalMillis is in milliseconds. The reset to 0 makes the next removal defragment.
     */
    public void setDefragmentIntervalTime(long intervalMillis) {
		this.defragmentIntervalMode = DefragmentIntervalMode.TIME;
		this.defragmentIntervalCount = 0;
		this.defragmentIntervalTime = intervalMillis;
		this.defragmentIntervalFromLastCall = 0;
	}

    /**
	 * Defragment the state file
	 */
	abstract void defragment();

	/**
	 * Persist a new entry in the state file
	 *
	 * @param entry object to persist
	 */
    abstract void persistEntry(PersistentEntry entry);

	/**
	 * Clear the content of the queue.
	 */
	public void clear()  {
		synchronized (list) {
			list.clear();
		}
		// The rewrite uses the list emptied above, leaving a file with only a context marker.
		defragment();
		removeSinceLastDefragmentation = false;
		persistEntry(new PersistentQueueContextMarker(contextKey));
		if (this.defragmentIntervalMode == DefragmentIntervalMode.COUNT) {
	    	defragmentIntervalFromLastCall = 0;
	    } else if (this.defragmentIntervalMode == DefragmentIntervalMode.TIME) {
	    	defragmentIntervalFromLastCall = (new Date()).getTime();
	    }
	} 

    /**
	 * Test if the queue is empty
	 *
	 * @return true if the queue is empty
	 */
	public boolean isEmpty() {
		synchronized (list) {
			return list.size() == 0;
		}
	}

    /**
     * Get the number of entries in the list
     *
     * @return number of {@link PersistentEntry} in the list
     */
    public synchronized int size() {
        synchronized (list) {
            return list.size();
        }
    }

    /**
	 * Peek the first element without removing it.
	 *
	 * @return first entry of the queue
	 */
	public PersistentEntry peek() {
		synchronized (list) {
			if (list.size() == 0) {
				return null;
			}
			else {
				return list.get(0);
			}
		}
	} 

	/**
	 * Remove the first element of the queue.
	 *
	 * @return first entry of the queue
	 * @throws IOException if the removal cannot be recorded
	 */
    public synchronized PersistentEntry remove() throws IOException {
		PersistentEntry entry;
		synchronized (list) {
			if (list.size() == 0 ) {
				return null;
			}
			entry = list.remove(0);
		}
		
		// Every removal is recorded on disk either by a rewrite or by one delete marker, so replay
		// drops the same head entry.
		removeSinceLastDefragmentation = true;

		if (!defragmentIfNeeded()) {
            // there are deleted entries but no defragmentation to do
            persistEntry(new PersistentQueueDeleteMarker());
		}
		return entry;
	}

	/**
	 * Add an entry to the queue.
	 * 
	 * @param entry Entry to add. Must implement the {@link PersistentEntry} interface.
	 */
	public void add(PersistentEntry entry)  {
        // Queued for disk before it becomes visible in list.
        persistEntry(entry);
		synchronized (list) {
			list.add(entry);
		}
	}


	// ###############################
	// Context management
	// ###############################

	/**
	 * Get the context key of the current context.
	 * 
	 * @return context key
	 */
	public String getContextKey() {
		return contextKey;
	}
	/**
	 * Change the current context key.
	 * This key is put as a marker into the state file. If there is multiple markers, only the latest is considered. 
	 * 
	 * @param newContextKey new context key
	 */
	public void setContextKey(String newContextKey) {
		contextKey = newContextKey;
		// Each change appends a marker; replay keeps only the last one.
		persistEntry(new PersistentQueueContextMarker(contextKey)); 
	}

    /**
     * Returns true only if a rewrite was queued; does nothing unless an entry was removed since
     * the last one.
     */
    public boolean defragmentIfNeeded() {
        boolean defragmentOccur = false;

        if (removeSinceLastDefragmentation) {
            boolean defragmentNeeded = false;
            if (this.defragmentIntervalMode == DefragmentIntervalMode.COUNT) {
                defragmentIntervalFromLastCall++;
                if (defragmentIntervalFromLastCall >= defragmentIntervalCount) {
                    defragmentNeeded = true;
                    defragmentIntervalFromLastCall = 0;
                }
            } else if (this.defragmentIntervalMode == DefragmentIntervalMode.TIME) {
                long now = (new Date()).getTime();
                if (now - defragmentIntervalFromLastCall  >=  defragmentIntervalTime){
                    defragmentNeeded = true;
                    defragmentIntervalFromLastCall = now;
                }
            }

            if (defragmentNeeded) {
                defragmentOccur = true;
                defragment(); 
                removeSinceLastDefragmentation = false;
                // The context key is persisted again after the defragment marker.
                persistEntry(new PersistentQueueContextMarker(contextKey)); // re-persist context
            }
        }

        return defragmentOccur;
    }

}
