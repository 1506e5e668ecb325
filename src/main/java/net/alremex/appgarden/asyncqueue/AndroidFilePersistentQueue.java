package net.alremex.appgarden.asyncqueue;

import android.content.Context;

import java.io.IOException;

/**
 * Android version of FilePersistentQueue which use {@link AndroidFilePersistentQueue#applicationContext} to find
 * the destination file.
 * <p>
 * the application context must be maintained in
 * {@link AndroidFilePersistentQueue#applicationContext} by
 * YOUR OWN APPLICATION CLASS
 */
public class AndroidFilePersistentQueue extends FilePersistentQueue {
    /**
     * Context of the application. (Please initialize this in your Application object)
     */
    public static Context applicationContext;

    /**
	 * Creates a new AndroidFilePersistentQueue
	 *
	 * @param file data-file to persist the queue, relative to the application files directory
     * @throws java.io.IOException if the data file cannot be read or created
	 */
	public AndroidFilePersistentQueue(String file) throws IOException {
	    // The context must be set before construction. The name is appended with no separator, so
	    // it should start with "/", e.g. "/queue.dat".
	    super(applicationContext.getFilesDir().getAbsolutePath() + file);
	}
}
