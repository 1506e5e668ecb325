/*
 * Keeps a queue's entries in an append-only file of length-prefixed serialized records, and
 * replays that file on construction to rebuild the inherited list and context key. persistEntry
 * only queues entries in entryToPersist. A writer thread started by the constructor drains that
 * queue into the file. On replay, delete markers drop the head of the list and context markers set
 * the key. A defragment marker makes the writer rewrite the file from the in-memory list plus a
 * closing context marker, swapping it in through a temporary file and a backup file.
 */
package net.alremex.appgarden.asyncqueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Iterator;
import java.util.LinkedList;

import net.alremex.appgarden.sdk.tools.Dlog;

/**
 * Persistent queue based on a file
 *
 */
public class FilePersistentQueue extends PersistentQueue {
	/**
	 * The writer thread, created and started once at the end of the constructor.
	 */
	private Thread persistentThread = null;
    /**
     * Checked after each pass of the writer loop, which ends once it is true; run() sets it to
     * false before entering the loop.
     */
    boolean stopRequested = false;
    /**
     * Entries waiting for the writer thread, in the order persistEntry received them; it is
     * changed only while its own monitor is held.
     */
    private LinkedList<PersistentEntry> entryToPersist;
    private final String filename;
    /** True when replay stopped on an unreadable record before the end of the file. */
    private boolean unreadTail = false;
    /**
     * Suffix for the name the current data file is moved to during a defragment swap; that file is
     * deleted once the new file is in place.
     */
    private static final String BACKUPFILE_NAME_POSTFIX = ".bck";
    /**
     * Suffix for the file a defragment writes into before it is renamed over the data file.
     */
    private static final String TEMPFILE_NAME_POSTFIX = ".temp";

    /**
	 * Creates a new FilePersistentQueue
	 *
	 * @param filename data-file to persist the queue
     * @throws java.io.IOException if the data file cannot be read or created
	 */
	public FilePersistentQueue(String filename) throws IOException {
        this.filename = filename;
		File file = new File(filename);
		if (file.exists()) {
			// A StreamCorruptedException escaping the replay replaces the file with an empty one
			// and drops its records; other IOExceptions reach the caller.
			try {
				readStateFromFile(this.filename);				
			} catch (StreamCorruptedException e) {
				System.err.println("StreamCorruptedException catched, creating a new file.. but some logs were lost !"); 
                createEmptyFile(this.filename);
			}
	    } else {
            createEmptyFile(this.filename);
	    }
        // Must exist before defragment() below, which queues its marker here through persistEntry.
        entryToPersist = new LinkedList<PersistentEntry>();
        // After a replay that stopped on an unreadable record, the file is first rewritten from
        // the replayed list, so new records are not appended behind the bad one.
        if (unreadTail) {
            defragment();
        }

        // Started last, after the list is rebuilt and entryToPersist exists, because
        // persistentThreadRun reads both.
        persistentThread = new Thread(new Runnable() {

            @Override
            public void run() {
                stopRequested = false;
                persistentThreadRun();
            }
        });
        persistentThread.start();
	}

    /**
     * Ignores the result of the delete, but reports a failed create as an IOException.
     */
    private void createEmptyFile(String filename) throws IOException {
        File file = new File(filename);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        if (!file.createNewFile()) {
            throw new IOException("Could not create new file: " + filename);
        }
    }

    /**
     * Reads one record: a 4-byte length, then that many bytes of Java serialization holding one
     * entry. It returns null at end of file, for a negative length, or on any read or class error,
     * and replay treats null as the end of usable data.
     */
    private PersistentEntry readAnObjectFromDataStream(DataInputStream dis) {
		int length;
        PersistentEntry entry;
        try {
            length = dis.readInt();
            if (length >= 0) {
                byte[] data = new byte[length];
                dis.read(data, 0, length);

                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bis);
                entry = (PersistentEntry)ois.readObject();
                ois.close();
                bis.close();
            }  else {
                entry = null;
            }
        } catch (EOFException e) {
            entry = null;
        } catch (IOException e) {
            Dlog.e("error while reading persistence file", e);
            entry = null;
        } catch (ClassNotFoundException e) {
            Dlog.e("invalid object in persistence file", e);
            entry = null;
        }
        return entry;
	}
    /**
     * Each entry gets its own ObjectOutputStream, so every record carries its own stream header
     * and decodes alone. A 120-byte serialization takes 124 bytes in the file.
     */
    private void writeAnObjectToDataStream(DataOutputStream dos, PersistentEntry entry) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(entry);
        oos.flush();
        oos.close();
        dos.writeInt(bos.size());
        dos.write(bos.toByteArray());
    }


    /**
     * Sleeps 500 ms while nothing is queued. Otherwise it appends queued entries in order,
     * removing each one only after it is written, so an entry whose write throws stays queued for
     * a later pass.
     */
    final void persistentThreadRun()  {
        while (true) {
            if (entryToPersist.isEmpty()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            else {
                boolean defragmentOccured;
                DataOutputStream dos;
                FileOutputStream fos;

                try {

                    // initialize the destination stream
                    fos = new FileOutputStream(filename, true);
                    dos = new DataOutputStream(fos);
                    try {
                        // write the pending entries
                        defragmentOccured = false;
                        // Callers of persistEntry block on this lock while the pending entries are
                        // being written.
                        synchronized (entryToPersist) {
                            while (!entryToPersist.isEmpty()) {
                                PersistentEntry entry = entryToPersist.peek();
                                // A defragment marker clears itself and everything queued behind
                                // it; the rewrite from list and contextKey below stands in for
                                // those entries.
                                if (entry instanceof PersistentQueueDefragmentMarker) {
                                    defragmentOccured = true;
                                    entryToPersist.clear();
                                } else {
                                    writeAnObjectToDataStream(dos, entry);
                                    entryToPersist.remove();
                                }
                            }
                        }
                        if (defragmentOccured) {
                            // prepare the base filename
                            String newDatafile = filename + TEMPFILE_NAME_POSTFIX;
                            String oldDatafile = filename + BACKUPFILE_NAME_POSTFIX;

                            // close the old destination stream
                            dos.flush();
                            dos.close();
                            fos.flush();
                            fos.close();

                            // open the new destination stream
                            fos = new FileOutputStream(newDatafile, true);
                            dos = new DataOutputStream(fos);

                            // write all messages in it
                            synchronized (list) {
                                Iterator<PersistentEntry> iterators = list.iterator();
                                while (iterators.hasNext()) {
                                    writeAnObjectToDataStream(dos, iterators.next());
                                }
                            }

                            // close/backup/rename the files
                            writeAnObjectToDataStream(dos, new PersistentQueueContextMarker(contextKey));

                            // The data file becomes the backup, then the temp file becomes the
                            // data file. If the second rename fails, the backup is renamed back,
                            // the temp file is removed, and the IOException is logged below.
                            File datafile = new File(filename);
                            File bckDatafile = new File(oldDatafile);
                            File nDatafile = new File(newDatafile);
                            datafile.renameTo(bckDatafile);
                            if (!nDatafile.renameTo(datafile)) {
                                // revert renaming
                                bckDatafile.renameTo(datafile);
                                nDatafile.delete();
                                throw new IOException("Unable to rename " + newDatafile + " to " + filename);
                            } else {
                                // remove old file
                                bckDatafile.delete();
                            }
                        }

                    } catch (IOException e) {
                        // Entries not yet written stay in entryToPersist and are retried on the
                        // next pass.
                        Dlog.e("unable to persist entry", e);
                    } finally {
                        // Closes whichever stream is current, which after a swap is the one opened
                        // on the temp file.
                        dos.flush();
                        dos.close();
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    // Reached when the file cannot be opened or closing fails; the loop waits 200
                    // ms before trying again.
                    Dlog.e("unable to persist entry in file " + filename, e);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException interEx) {
                        // nothing to do
                    }
                }
            }
            if (stopRequested) {
                break;
            }
        }
    }

    /**
     * Replays every record from the start into list and contextKey. readEnd is the file position
     * after the last decoded record. Example: records of 50 and 60 bytes plus their prefixes,
     * followed by 10 bad bytes, give readEnd 118 against length 128, so unreadTail becomes true.
     */
    private synchronized void readStateFromFile(String filename) throws IOException {
		// Read the next object
		FileInputStream fis = new FileInputStream(filename);
		DataInputStream dis = new DataInputStream(fis);
		synchronized (list) {
			list.clear();
			// End of the last record read in full.
			long readEnd = 0;
			try {
				while(true) {
					PersistentEntry entry = readAnObjectFromDataStream(dis);
					if (entry == null) {
						unreadTail = readEnd < new File(filename).length();
						break;
					}
					readEnd = fis.getChannel().position();
					if (entry instanceof PersistentQueueDeleteMarker) {
						// A delete marker drops the current head, matching remove(), which always
						// takes index 0.
						list.poll();
					} else if (entry instanceof PersistentQueueContextMarker) {
						// Each later context marker overrides the earlier ones, so the last one in
						// the file wins.
						contextKey = ((PersistentQueueContextMarker)entry).getContextKey();
					} else {	
						try {
							list.add(entry);
						} catch (ClassCastException e) {
							throw new IOException(e.toString());
						}
					}		
				}
			} finally {
				dis.close();
				fis.close();
			}
		}
	}

	/**
	 * Only queues the entry; the writer thread appends it to the file later.
	 */
	@Override
    synchronized void persistEntry(PersistentEntry entry) {
        synchronized (entryToPersist) {
            entryToPersist.add(entry);
        }
    }
	/**
	 * Queues a marker instead of rewriting now; the rewrite uses list as it stands when the writer
	 * thread reaches the marker.
	 */
	@Override
	 synchronized void defragment() {
        persistEntry(new PersistentQueueDefragmentMarker());
	}
}
