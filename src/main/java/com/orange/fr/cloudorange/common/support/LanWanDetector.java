/*
 * Decides whether the device reaches the hub over the local network (LAN) or from outside (WAN)
 * and caches the answer in a static field shared by all callers. getLanWanMode runs detection only
 * while the cached mode is null or UNDEFINED. Detection maps no network to UNDEFINED and a mobile
 * connection to WAN. Otherwise it posts a form request, reads an ident attribute from the XML
 * reply and compares its MD5 with the hub id from FileUrlResolver: a match means LAN, and anything
 * else, including any failure, means WAN. setLanWanMode overwrites the cache, so setting UNDEFINED
 * makes the next detecting call run detection again.
 */
package com.orange.fr.cloudorange.common.support;

import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.exceptions.IllegalParameterException;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.NetworkType;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.HttpClientFactory;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class managing lan Wan
 * 
 */
public class LanWanDetector {

	private static final AppLogger logger = AppLogger.forClass(LanWanDetector.class);
	/**
	 * getLanWanMode treats null the same as UNDEFINED, so either value triggers detection.
	 */
	private static NetworkType lanWanMode = null;
	private static HttpContext httpContext;
	boolean lanWanResolved;
	
	static {
		lanWanMode = NetworkType.UNDEFINED;
	}
	
	public LanWanDetector() {
		lanWanResolved = false;
	}
	
	/**
	 * Detects the current LAN/WAN mode and stores it.
	 */
	private static NetworkType detectLanWanMode() {
				
		// UNDEFINED rather than WAN, so a later getLanWanMode(true) retries once a network
		// appears.
		if (NetworkHelper.isNetworkAvailable() == false) {
			lanWanMode = NetworkType.UNDEFINED;
		} else {
			if (NetworkHelper.getConnectionType() == ConnectionMedium.Mobile) {
				lanWanMode = NetworkType.WAN;
			} else {
				String hubIdent = null;
				String deviceIdent = null;
				
				// The request below blocks on the network. Under strict mode a main-thread call
				// throws IllegalParameterException; otherwise it is only logged and detection goes
				// on.
				if (ProcessUtils.isMainThread()) {
					if (DebugUtils.isStrictModeEnabled()) {
						throw new IllegalParameterException("Get Lan/Wan request must not be called in UI Thread.");
					} else {
						logger.error("getCurrentLanWanMode","Get Lan/Wan request must not be called in UI Thread.");
					}
				}
				
				// Null whenever the request, the read or the parsing fails.
				hubIdent = fetchHubIdentResponse();
				
				try {
					// If the hub info cannot be read, deviceIdent stays null, which forces WAN
					// below.
					deviceIdent = FileUrlResolver.getHubInfo().getHubId();
				} catch (Exception e) {
					logger.info("getLanWanMode", e);
				}
					
				// Both values must be present and the stored hub id must equal the MD5 of the
				// returned ident. For example, a reply whose ident is UNAVAILABLE gives a null
				// hubIdent and so WAN.
				if (hubIdent != null && deviceIdent != null && deviceIdent.equals(CloudUtils.md5(hubIdent))) {
					lanWanMode = NetworkType.LAN;
				} else {
					lanWanMode = NetworkType.WAN;
				}
			}
		}		
		return lanWanMode;
	}
	
	private static String fetchHubIdentResponse() {
		String body = null;
		
		try {
			HttpClient client = HttpClientFactory.createHttpClient();
			HttpPost httpPost = new HttpPost("https://sso.provider.example/WT/userinfo/");
		    StringEntity se = new StringEntity("charset=utf-8&serv=HUB-MM&info=culv&wt-mco=" + URLEncoder.encode("MCO=OFR","UTF-8") + "&wt-cvt=1&wt-idcoll=yes");            
		    httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
		    httpPost.setEntity(se);
			
			HttpResponse response = client.execute(httpPost, httpContext);
			
			if(response.getEntity() != null) {
				body = DtoJsonParser.readStream(response.getEntity().getContent());
			} else {
				body = null;
			}
			// A null body makes parseHubId throw a NullPointerException, which it does not catch;
			// the catch below turns that into a null result.
			body = parseHubId(body);
		} catch (Exception e) {
			logger.info("",e);
			body = null;
		}
		return body;
	}
	
	private static String parseHubId(String response) {
		String ident = null;
		XmlPullParserFactory pullParserFactory;
		
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();

			// getBytes uses the platform default charset, and the null encoding given to setInput
			// lets the parser pick the encoding itself.
			ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes()); 
			
			// With namespace processing off, getName returns tag names exactly as written, prefix
			// included, so the comparisons below need unprefixed tags.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(bais,null);
		     
			ident =  readHubIdent(parser);			
				
		} catch (XmlPullParserException e) {
			logger.info("getHubId", e);
		} catch (IOException e) {
			logger.info("getHubId", e);
		}  
		
		return ident;
	}

	private static String readHubIdent(XmlPullParser parser) throws IOException, XmlPullParserException {
		Integer eventType = parser.getEventType();
		String result = null;
		boolean identFound = false;
		
		// Stops at the first ident or error tag, or at the end of the document. An error tag ends
		// the scan with a null result, and any other event is skipped.
		while (eventType != XmlPullParser.END_DOCUMENT && !identFound) {
			String name;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("ident")){
                        result = parser.getAttributeValue(null, "value");
                        if ("UNAVAILABLE".equals(result)) {
                        	result = null;
                        }                        
                        identFound = true;
                    }                   
                    if (name.equals("error")) {
                    	identFound = true;
                    }
                    break;
            }
            eventType = parser.next();
		}
		return result;	
	}
	
	
	public static NetworkType getLanWanMode() {
		return getLanWanMode(true);
	}
	
	/**
	 * Returns the stored mode, detecting it first when it is undefined and detection is requested.
	 */
	public static NetworkType getLanWanMode(boolean detectModeIfUndefined) {
		
		// Detection runs synchronously on the caller's thread. With false the cached value,
		// possibly UNDEFINED, is returned as is.
		if (lanWanMode == null || lanWanMode == NetworkType.UNDEFINED) {
			if (detectModeIfUndefined) {
				detectLanWanMode();
			}
		}
		return lanWanMode;
	}	
		

	public static void setLanWanMode(NetworkType mode) {
		LanWanDetector.lanWanMode = mode;
	}
}
