package com.orange.fr.cloudorange.common.parsers;

import android.util.Xml;

import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.HttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Simple framework to fill object hierarchy from xml
 *
 * Fields missing in xml schema are ignored (just a warning is printed)
 *
 */
public class XmlObjectParser {

	private static final AppLogger LOG = AppLogger.forClass(XmlObjectParser.class);

	/**
	 * Generic method to convert XML-Schema symbols to java identifier syntax
	 *
	 * @param xsName
	 */
	public static String toFieldName(String xsName)
	{
		// "file-name" becomes "file_name". Nothing else is changed.
		return xsName != null ? xsName.replace ('-','_') : null;
	}

	/**
	 * Root class explored by this parser is the reference for all inners classes corresponding to the xsd entities
	 */
	private final Class<?> rootClass;

	/**
	 * Indexation of all inner classes by their name
	 */
	private final Hashtable<String, Class<?>> innerClassIndex;

	public XmlObjectParser(Class<?> aRootClass)
	{
		rootClass = aRootClass;
		innerClassIndex = indexInnerClasses ();
	}

	/**
	 * Lookup inner classes and index them by simple name (As generated classes should obviously be mutually exclusive there is no
	 * disambiguation mechanism here !)
	 */
	private Hashtable<String, Class<?>> indexInnerClasses()
	{
		Hashtable<String, Class<?>> index = new Hashtable<String, Class<?>> ();
		// Only classes declared directly in the root are indexed. Classes nested deeper cannot be
		// instantiated.
		Class<?>[] classes = rootClass.getDeclaredClasses ();
		for (int i=0; i < classes.length; i++)
		{
			index.put (classes[i].getSimpleName (), classes[i]);
		}
		return index;
	}

	/**
	 * Create a new instance of a class corresponding to given xml token name
	 * @param className
	 */
	Object instantiate(final String className)
	{
		Object instance = null;

		Class<?> clazz = innerClassIndex.get (className);

		if (clazz != null)
		{
			try
			{
				// Needs an accessible no-argument constructor, so the indexed classes must be
				// static. Otherwise the failure is logged and null is returned.
				instance = clazz.newInstance ();
			}
			catch (InstantiationException e)
			{
				LOG.error("", "", e);
				instance = null;
			}
			catch (IllegalAccessException e)
			{
				LOG.error("", "", e);
				instance = null;
			}
		}

		return instance;
	}

	/**
	 * Read xml stream to instantiate the corresponding object hierarchy
	 * @param xpp
	 */
	public Object readObject (XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		Object instance = instantiate (toFieldName(xpp.getName()));
		if (instance != null)
		{
			fillFromXml (instance, xpp);
		}
		return instance;
	}

	/**
	 * Skips the current element and all of its children
	 * @param parser
	 */
	public static void skipElement(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		// Expects the parser on a START_TAG. Recursion consumes nested elements, so the loop stops
		// at this element's own END_TAG.
		if (parser.isEmptyElementTag())
            return;

        int type = parser.next();
        while(type != XmlPullParser.END_TAG)
        {
            if (type == XmlPullParser.START_TAG)
                skipElement(parser);

            type = parser.next();
        }
	}

	/**
	 * Lookup field with name <code>fieldName</code> within given object
	 * @param obj
	 * @param fieldName
	 */
	public static Field findField(Object obj, String fieldName)
	{
		Field field = null;
		try
		{
			// Only fields declared by the object's own class are found, not inherited ones. A miss
			// returns null.
			field = obj.getClass ().getDeclaredField(fieldName);
		}
		catch (NoSuchFieldException e)
		{
			System.err.println("Class : " + obj.getClass ().getSimpleName () + " / NoSuchField : " + fieldName);
		}
		return field;
	}

	public static void setFieldValue(Object obj, Field field, Object value)
	{
		if (field != null)
		{
			try {
				// Primitive fields expect a String value. Doubles accept a comma decimal
				// separator, so "3,5" becomes 3.5. Booleans are true only for the exact text
				// "True", so "true" gives false.
				if (field.getType().equals(Integer.TYPE))
					field.setInt(obj, Integer.parseInt(String.class.cast(value)));
				else if (field.getType().equals(double.class))
					field.setDouble(obj, Double.parseDouble(String.class.cast(value).replace(',', '.')));
                else if (field.getType().equals(Boolean.TYPE))
                    field.setBoolean(obj, String.class.cast(value).equals("True"));
				else if (field.getType().equals(String.class))
				{
					// Avoid to erase buffered field
					String strValue = String.class.cast(value);
					if (strValue != null)
						field.set(obj, strValue);
				}
				else if (field .getType ().equals (ArrayList.class))
				{
					// Update buffered ArrayList
					ArrayList buffer = ArrayList.class.cast (field .get(obj));
					// The list must already be created by the owning class. Each call appends one
					// child element, so repeated elements build the list in document order.
					buffer.add(value);
				}
				else
					field.set(obj, value);
			}
			catch (NumberFormatException e) {
				LOG.error("", "", e);
			} catch (IllegalArgumentException e) {
				LOG.error("", "", e);
			} catch (IllegalAccessException e) {
				LOG.error("", "", e);
			}
		}
	}

	/**
	 * Fill obj attributes with those found in xpp
	 */
	public void fillFromXml(Object obj, XmlPullParser xpp)
			throws IOException, XmlPullParserException {
		// Set attribute's values
		for (int i=0; i < xpp.getAttributeCount (); i++)
		{
			String name = xpp.getAttributeName (i);
			String valueStr = xpp.getAttributeValue (i);
			Field field = findField (obj, name);
			if (field != null)
				setFieldValue(obj, field, valueStr);
		}

		// On a self-closing tag the next event is its END_TAG, so one step leaves the parser where
		// the non-empty branch ends.
		if (xpp.isEmptyElementTag())
			xpp.next();
		else 
		{
			StringBuilder contents = null;
			
			int type = xpp.next ();
			while (type != XmlPullParser.END_TAG)
			{
				if (type == XmlPullParser.START_TAG)
				{
					Field field = findField (obj, toFieldName(xpp.getName ()));
					if (field != null)
					{
						// readObject returns null without consuming anything when no inner class
						// matches the child's name.
						Object value = readObject (xpp);
						if (value == null)
							skipElement (xpp);
						setFieldValue(obj, field, value);
					}
					else
					{
						skipElement (xpp);
					}
				}
				else if (type == XmlPullParser.TEXT)
				{
					if (contents == null)
						contents = new StringBuilder();
					// Each text chunk is trimmed before joining, so "a " and " b" become "ab".
					contents.append (xpp.getText ().trim ());
				}
				type = xpp.next();
			}
			if (contents != null && contents.length () > 0)
			{
				// Text is stored only if the class declares a __content field and the trimmed text
				// is not empty.
				Field field = findField (obj, "__content");
				if (field != null)
					setFieldValue(obj, field, contents.toString());
			}
		}
	}

	/**
	 * Parse Xml from given input stream and return the corresponding object (based on the rootClass of this instance)
	 *
	 * @param input
	 * @return the object found within <code>input</code> or <code>null</code>.
	 */
	public Object parse(InputStream input) {
		Object root = null;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(input, null);
			// Moves from START_DOCUMENT to the root START_TAG, whose name selects the object to
			// build.
			parser.next();
			root = readObject(parser);
		} catch (IOException e) {
			LOG.error("", "", e);
		} catch (XmlPullParserException e) {
			LOG.error("", "", e);
		}
		// Null when the root name has no matching class or reading fails.
		return root;
	}


	/**
	 * Fetches the xml found at the given url (from the local cache when present) and parses it
	 * @param fileName
	 * @param onlyCache
	 */
	public Object fetchObject(String fileName, boolean onlyCache)
	{
		Object infos = null;

		try {
			LOG.info("[getObjectFromUrl] Uri = " + fileName);
			byte[] bytes = fetchBytes(fileName, onlyCache);
			if (bytes != null) {
				ByteArrayInputStream input = new ByteArrayInputStream(bytes);				
				infos = parse(input);
			}
		} catch (Exception e) {
			LOG.error("", "", e);
		}

		return infos;
	}

	public static byte[] readAllBytes(InputStream input) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] chunk = new byte[256];
		int n;
		while ((n = input.read(chunk)) >= 0)
			data.write(chunk, 0, n);

		// The stream is closed once it is exhausted.
		input.close();
		return data.toByteArray();

	}

	public static String cacheFileName(String fileName) {
		File file = new File(fileName);
		// Only the parent directory name and the file name are hashed, so "x/apps/index.xml" and
		// "y/apps/index.xml" share one cache file. The name must have a parent component.
		String path = file.getParentFile().getName() + "_" + file.getName();
		String cacheFilename = null;
		try		
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(path.getBytes());
			// Signum 1 keeps the digest positive. Leading zero digits are dropped, so names can be
			// shorter than 32 hex characters.
			cacheFilename = new BigInteger(1, messageDigest.digest()).toString(16);
			cacheFilename = (cacheFilename + ".data").replace(':', '_').replace('/', '_').replace('?', '_');
		} catch (Exception e) {
			LOG.error("", "", e);
			// Without a digest the readable path is used, and these replacements keep it a single
			// file name.
			cacheFilename = (path + ".data").replace(':', '_').replace('/', '_').replace('?', '_');
		}
		return cacheFilename;
	}


	public static byte[] fetchBytes(String urlRequest, boolean onlyCache) throws IOException 
	{		
        byte[] raw = null;

		File file = new File(StorageUtils.getInitFolder ());
		// Returns null without touching the network when the init folder is absent.
		if (!file.exists())
		{
			LOG.error("getBytesFromUrl",  "Directory '" + file.getPath () + "' does not exists");
		}
		else
		{
			String cacheFileName = cacheFileName(urlRequest);
			String cacheFilepath = StorageUtils.getInitFolder () + cacheFileName;
			File cacheFile = new File(cacheFilepath);
			// A cached copy is returned even when onlyCache is false. Files are refreshed only
			// after the init folder has been cleared.
			if (cacheFile.exists()) 
			{
				LOG.debug("getBytesFromUrl",  "Read xml file from local path : " + cacheFilepath);
				InputStream input = new FileInputStream(cacheFilepath);
				try {
					raw = readAllBytes(input);
				} finally {
					input.close();
				}
			} 
			else if (!onlyCache)
			{
				HttpGet httpGet = new HttpGet(urlRequest);
				DefaultHttpClient httpClient =  (DefaultHttpClient) HttpClientFactory.createHttpClient();
				httpGet.addHeader("User-Agent", CloudUtils.getAmpUserAgent());


				HttpResponse response = null;
				try {
					response  = httpClient.execute(httpGet);
				}
				catch (Exception e) {
					LOG.error("", "", e);
				}
				// A failed request or any status other than 200 leaves raw null, so nothing is
				// written and null is returned.
				try {
					if (response != null
							&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						raw = readAllBytes(response.getEntity().getContent());
					}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				
				// Only cache a successful download
				if (raw != null) {
					File parent = cacheFile.getParentFile();				
					parent.mkdirs();

					FileOutputStream writer = new FileOutputStream(cacheFilepath);
					if (writer != null) {
						try {
							writer.write(raw);
						} finally {
							writer.close();
						}
					}
				}
			}
		}
		return raw;
	}

	
}
