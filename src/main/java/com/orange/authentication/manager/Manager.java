package com.orange.authentication.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Manager(s) are objects responsible of the authentication to a specific service:
 * - building http client
 * - storing identities
 * - render authentication state change
 *
 */
abstract class Manager implements OLAuthenticationInterface {
	// ----- private instance variables -----
	/** Android Context */
    private final Context mContext;
    /** Parameters of the authentication */
    private final OLAuthenticationParameters mParameters;
    /** Previous state of the authentication */
    private OLAuthenticationState mPreviousState = OLAuthenticationState.UNINITIALIZED;
    /** Current state of the authentication */
    private OLAuthenticationState mCurrentState = OLAuthenticationState.UNINITIALIZED;
    /** The background thread used for the asynchronous authentication process */
    private Thread mAsyncAuthenticationThread;
    /** File where identities will be saved */
    private final File mIdentitiesFile;
    /** Disconnect idle connections when the active network information has changed */
    private final BroadcastReceiver mConnectivityReceiver;
	/** The network information to check if it changes */
	private final NetworkInfo mInitialNetworkInfo;
	
	@Override
	public OLAuthenticationState getState() {
		return mCurrentState;
	}

    /**
     * Fetched from the OLAuthenticationManager singleton on every call rather than held by this
     * manager.
     */
    AbstractHttpClient getAbstractHttpClient() {
		return OLAuthenticationManager.getInstance().getAbstractHttpClient();
	}

    Context getContext() {
		return mContext;
	}

	OLAuthenticationParameters getParameters() {
		return mParameters;
	}

	Manager(Context context, OLAuthenticationParameters parameters) {
	   	// Keeping the application context means this manager and the receiver registered below
	   	// never hold on to an Activity.
	   	this.mContext = context.getApplicationContext();
	   	this.mParameters = parameters;
		this.mIdentitiesFile = Manager.getIdentitiesFile(context);
        // Snapshot of the active network at construction, null when there is none; later
        // broadcasts are compared with it, and it is never refreshed.
        this.mInitialNetworkInfo = ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Do not disconnect idle connections if this behavior is disabled
        if (parameters.get("CLOSE_IDLE_CONNECTIONS", true)) {
        	// on network type change, close idle connections, for all protocols
        	this.mConnectivityReceiver = new BroadcastReceiver() {
        		public void onReceive(Context context, Intent intent) {
        			NetworkInfo currentNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        			// With no network at construction, any broadcast that carries network info
        			// counts as a change; this branch also keeps the test below from dereferencing
        			// the null snapshot.
        			if (null == mInitialNetworkInfo && null != currentNetworkInfo) {
        					closeIdleConnections();
        			}
        			else if (null != currentNetworkInfo &&
        					currentNetworkInfo.getType() != mInitialNetworkInfo.getType()) {
        				// Only a type change, such as Wi-Fi to mobile, closes connections; the
        				// same type again, or a broadcast without network info, leaves them alone.
        				closeIdleConnections();
            		}
        		}
        	};
        	// Start from an empty pool so connections opened on an earlier network are not reused.
        	closeIdleConnections();
        	// Registered only in this branch; shutdown unregisters only a non-null receiver, so
        	// the two must stay paired.
        	mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		else {
			this.mConnectivityReceiver = null;
		}
	}

	@Override
	public synchronized void shutdown() {
		stopAsyncAuthentication();
		if (null != mConnectivityReceiver) {
			getContext().unregisterReceiver(mConnectivityReceiver);
			closeIdleConnections();
		}
    }

	@Override
	public boolean setOtp(String otp) {
		return false;
	}

	/**
	 * Launch an asynchronous authentication process.
	 */
	void startAsyncAuthentication() {
    	// Joining any previous thread keeps at most one authentication thread at a time; an
    	// interrupt during the join means no new thread is started and the state is not changed.
    	// The join runs without the lock so the previous thread can still set its state.
    	try {
    		Thread previousThread;
    		synchronized (this) {
    			previousThread = mAsyncAuthenticationThread;
    		}
    		// are we already running?
    		if(null != previousThread) {
    			// wait for the end of the thread
    			previousThread.join();
    		}
    		synchronized (this) {

            // OLStateChangedException goes through handleError, which may keep WAIT_FOR_OTP; every
            // other exception ends in FAILURE.
            mAsyncAuthenticationThread = new Thread(new Runnable() {
            	public void run() {
                    try {
                        asyncAuthentication();
                    }
                    catch(OLStateChangedException sce) {
                		handleError(sce);
                    }
                    catch (Exception e) {
                    	Log.e("orange.authentication.manager", "asyncAuthentication() Exception !!!"); 
                    	setState(OLAuthenticationState.FAILURE, null);
                    }
                }
            }, "Asynchronous authentication process");

            // Set before start so that listeners see AUTHENTICATING before any state the new
            // thread reports.
            setState(OLAuthenticationState.AUTHENTICATING, null);

            mAsyncAuthenticationThread.start();
    		}
    	} catch (InterruptedException e) {
		}
	}

	/**
	 * Stop the asynchronous authentication process.
	 */
    synchronized void stopAsyncAuthentication() {
		if (mAsyncAuthenticationThread != null) {
			// Interrupting only requests a stop; the thread may still finish and set a state.
			// Clearing the field makes isAsyncAuthenticationStopped true at once.
			mAsyncAuthenticationThread.interrupt();
			mAsyncAuthenticationThread = null;
		}
	}

	synchronized boolean isAsyncAuthenticationStopped()
	{
		return (mAsyncAuthenticationThread == null);
	}

	/**
	 * This is the entry point for the asynchronous authentication process. This method must be defined by all manager.
	 */
	abstract void asyncAuthentication()
			throws OLStateChangedException, IOException, NoSuchAlgorithmException, ParserConfigurationException,
			DateParseException, JSONException, SAXException;

    void closeIdleConnections() {
		AbstractHttpClient httpClient = getAbstractHttpClient();
		ClientConnectionManager connMgr = httpClient.getConnectionManager();
		// An idle time of zero closes every connection that is idle now; connections in use stay
		// open.
		connMgr.closeIdleConnections(0, TimeUnit.MILLISECONDS);
		Log.i("orange.authentication.manager", "Idle connections closed");
    }

	NetworkInfo getInitialNetworkInfo() {
		return mInitialNetworkInfo;
	}

    ///////////////////////////////
    //		Identities
    ///////////////////////////////
    /**
     * Returns the file for saving identities
     * @param context - Android context
     * @return the identities file
     */
    static File getIdentitiesFile(Context context) {
		// Private app directory; every Manager uses this same file, hence the lock on
		// Manager.class around its read-modify-write.
		File lDir = context.getDir("com.orange.authentication.manager", Context.MODE_PRIVATE);
		return new File(lDir, "identities");
	}

    /**
     * Reads objects until end of file and keeps only inClass instances, dropping duplicates by
     * equals so the first, most recently saved copy wins. Any other failure, a missing file
     * included, returns what was read so far, possibly an empty list.
     */
    static <T extends OLAuthenticationIdentity> List<T> loadIdentities(File inFile, Class<T> inClass) {
    	List<T> lList = new ArrayList<T>();
    	synchronized (Manager.class) {
			ObjectInputStream ois = null;
	        try {
				ois = new ObjectInputStream(new FileInputStream(inFile));
			    Object o;
			    while (true)
			    {
			    	try {
						o = ois.readObject();
	                    if (inClass.isInstance(o) && !lList.contains(o)) {
	                        lList.add(inClass.cast(o));
	                    }
			    	}
			    	catch (InvalidClassException ice) {
                        // continue to the next identity
			    		continue;
					}
			    	catch (ClassCastException cce) {
                        // continue to the next identity
			    		continue;
					}
			    	catch(EOFException eof) {
                        // end of identities file
			    		break;
					}
			    }
			}
			catch (Throwable t) {
			}
			finally {
	            if (null != ois) {
	            	try {
						ois.close();
					}
	            	catch (IOException e) {
	            		// no throw
					}
	            }
			}
			return lList;
		}
    }

    /**
     * Rewrites the whole file: equal entries are removed, then an initialized identity goes first,
     * marked last used. An uninitialized identity is only removed, so saving one deletes its
     * stored copy.
     */
    public void saveIdentity(OLAuthenticationIdentity inIdentity) {
    	synchronized (Manager.class) {
	    	List<OLAuthenticationIdentity> lIdentities = loadIdentities(mIdentitiesFile, OLAuthenticationIdentity.class);
            // remove any stored copy of this identity
	    	Iterator<OLAuthenticationIdentity> i = lIdentities.iterator();
	        while (i.hasNext()) {
	        	OLAuthenticationIdentity identity = i.next();
	        	if( identity.equals(inIdentity)) {
	                i.remove();
	        	}
	        }
            // add initialized identity at first position
            // in order to identify the last used identity when loading identity from the list
			if (inIdentity.isInitialized()) {
            	// indicate that it's not the last used identity anymore
				if (lIdentities.size() > 0) {
					// The current head is the previous last-used identity; its flag is cleared
					// before the new one takes the head.
					lIdentities.get(0).setIsLastUsed(false);
				}
	        	inIdentity.setIsLastUsed(true);
				lIdentities.add(0, inIdentity);
			}
	    	saveIdentities(mIdentitiesFile, lIdentities);
    	}
    }

    /**
     * Replaces every equal stored identity in its slot, so the order and the head stay as they
     * were. With no match it returns false and rewrites the file unchanged.
     */
    public boolean updateIdentity(OLAuthenticationIdentity inIdentity) {
    	boolean l_identityFound = false;
    	synchronized (Manager.class) {
	    	List<OLAuthenticationIdentity> lIdentities = loadIdentities(mIdentitiesFile, OLAuthenticationIdentity.class);
	    	ListIterator<OLAuthenticationIdentity> i = lIdentities.listIterator();
	        while (i.hasNext()) {
	        	OLAuthenticationIdentity identity = i.next();
	        	if( identity.equals(inIdentity)) {
                    // replace the stored identity with the given one
	                i.remove();
	                // add after remove inserts at the cursor, so the replacement takes the removed
	                // slot and next() does not visit it.
	                i.add(inIdentity);
	            	l_identityFound = true;
	        	}
	        }
	    	saveIdentities(mIdentitiesFile, lIdentities);
    	}
        return l_identityFound;
	}

	/**
	 * Truncates and rewrites the file; a null list leaves only the stream header. Write errors are
	 * logged, not thrown, so a failure can leave a partial file.
	 */
	static void saveIdentities(File inFile, List<OLAuthenticationIdentity> inIdentities) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(inFile));
			if(null != inIdentities) {
				for(OLAuthenticationIdentity identity:inIdentities) {
					oos.writeObject(identity);
				}
			}
		}
		catch (IOException e) {
			Log.e("orange.authentication.manager", "Identity NOT saved on file, pb while writing identity:" + e.getMessage()); 
		}
		finally {
			if (null != oos) {
				try {
                    // also flush the stream
					oos.close();
				}
				catch (IOException e) {
					Log.e("orange.authentication.manager", "Unable to close identities file:" + e.getMessage()); 
				}
			}
		}
	}

    /**
     * mPreviousState records the state this change replaces, which handleError reads; the listener
     * is notified after the lock is released.
     */
    void setState(OLAuthenticationState inNewState, OLStateChangedException inStateChangedException) {
        OLAuthenticationState oldState;
        synchronized(this)
        {
            oldState = mCurrentState;
            mPreviousState = oldState;
            mCurrentState = inNewState;
        }
        Log.i("orange.authentication.manager", "stateChanged: " + oldState + ">" + inNewState + " " + inStateChangedException); 
        OLAuthenticationManager.getInstance().stateChanged(oldState, inNewState, inStateChangedException);
    }

    /**
     * Decides by the state before the latest change: coming from WAIT_FOR_OTP, the error is
     * reported while staying in WAIT_FOR_OTP instead of failing.
     */
    void handleError(OLStateChangedException sce) {
    	OLAuthenticationState previousState;
        synchronized(this)
        {
        	previousState =  mPreviousState;
        }
    	if(previousState==OLAuthenticationState.WAIT_FOR_OTP ) {
    		// we notify the error with the same state WAIT_FOR_OTP plus the error
    		setState(OLAuthenticationState.WAIT_FOR_OTP, sce);
    	}
    	else {
    		setState(OLAuthenticationState.FAILURE, sce);
    	}
    }

    /**
     * Creates and configures an {@code AbstractHttpClient}: its connection
     * manager keeps the original target host when updating secure connections,
     * redirect responses are logged, and socket and connection timeouts are set.
     */
	static AbstractHttpClient createAbstractHttpClient()
	{
		// 30 000 ms, used as both the connect and the socket read timeout.
		final int timeOutConf = 30 * 1000;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// A thread-safe connection manager, since the client is reached from the authentication
		// thread and from connectivity callbacks.
		httpClient.getParams().setParameter("http.connection-manager.factory-object",
		    new ClientConnectionManagerFactory(){
		        public ClientConnectionManager newInstance(HttpParams params, SchemeRegistry schemeRegistry) {
		        	return new ThreadSafeClientConnManager(params, schemeRegistry){
		        		@Override
						protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
					        return new DefaultClientConnectionOperator(sr) {
					            @Override
					            public void updateSecureConnection(
					            		OperatedClientConnection conn, HttpHost target,
					            		HttpContext context, HttpParams params)
					                		throws IOException {
					                // Rebuilds the target with its resolved port, for instance an
					                // https host given with port -1 becomes port 443, keeping host
					                // name and scheme.
					                Scheme schemeForTarget = schemeRegistry.getScheme(target);
					                int portsHttp = schemeForTarget.resolvePort(target.getPort());
					                HttpHost origTarget = new HttpHost(target.getHostName(), portsHttp, target.getSchemeName());
					                super.updateSecureConnection(conn, origTarget, context, params);
					            }
					        };
						}
		        	};
		        }
		    }
		);

		httpClient.setRedirectHandler(new DefaultRedirectHandler() {
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				// Only logs the response headers; whether to redirect is still the default
				// handler's decision.
				boolean redirectRequested = super.isRedirectRequested(response, context);
				if (redirectRequested) {
					Header[] headers = response.getAllHeaders();
					if (headers != null) {
						for (Header header : headers) {
							Log.d("orange.authentication.manager",header.getName() + " : " + header.getValue());
						}
					}
				}
				return redirectRequested;
			}
		});
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeOutConf);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeOutConf);

		return httpClient;
	}
}
