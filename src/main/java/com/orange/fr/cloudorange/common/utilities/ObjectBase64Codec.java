package com.orange.fr.cloudorange.common.utilities;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectBase64Codec {

    /**
     * Write the object to a Base64 string.
     */
    public static String serialize(Serializable o)
            throws IOException {

        // Test the case of a null object
        if (o == null) {
            // A null object encodes to "", which deserialize maps back to null, so null
            // round-trips.
            return "";
        }

        // Open a new byte array output stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Open a new object output stream from the byte array
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        // Write the object into the output stream
        oos.writeObject(o);

        // Closing flushes the object stream's buffered bytes into baos; reading the array before
        // this could miss data.
        oos.close();

        // Return a Base64 string conversion
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Read the object from Base64 string.
     */
    public static Object deserialize(String s) throws IOException,
            ClassNotFoundException {

        // Test the case of a null object
        if (s == null || s.length() == 0) {
            // Both null and "" decode to null. Other input must be Base64 of Java-serialized data,
            // or decoding or readObject throws.
            return null;
        }

        // Convert the Base64 string to a byte array
        byte[] eoLinkBytes = Base64.decode(s, Base64.DEFAULT);

        // Create a new byte array input stream
        ByteArrayInputStream bais = new ByteArrayInputStream(
                eoLinkBytes);

        // Create a new object input stream from the byte array
        ObjectInputStream ois = new ObjectInputStream(bais);

        // Return an object from the input stream
        return ois.readObject();
    }
}
