/*
 * String helpers: splitting and joining comma lists, parsing numbers with a fallback, and turning
 * Java-serialized objects into Base64 text and back.
 */
package com.dalravel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Vector;

import biz.source_code.base64Coder.Base64Coder;

public class Util {
    public static final String SEPARATOR = ",";

    public static Vector<String> splitString(String text) {
    	Vector<String> ret;
    	
		// An empty string gives an empty vector instead of one empty element. String.split drops
		// trailing empties: "a,,b," gives [a, "", b].
		if (text.equals(""))
			return new Vector<String>();

		String[] s = text.split(",");
		ret = new Vector<String>(s.length);
		
		for (String t : s)
			ret.add(t);

		return ret;
     }  

    /**
     * Example: join("-", {"a","b","c"}) gives "a-b-c"; an empty array gives "".
     */
    public static String join(String del, String[] parts) 
    {
    	String ret;
    	
    	if (parts.length <= 0)
    		ret = "";
    	else {
    		ret = parts[0];
    		
	        for (int i = 1; i < parts.length; i++)
	            ret += del + parts[i];  
    	}
        
        return ret; 
     }

    public static String joinStrings(String[] parts) {
        return join(",", parts); 
     }

    public static String join(String del, List<String> parts) {
    	String ret;
    	
    	if (parts.size() <= 0)
    		ret = "";
    	else {
    		ret = parts.get(0);
    		
	        for (int i = 1; i < parts.size(); i++)
	            ret += del + parts.get(i);  
    	}
        
        return ret; 
    }

    public static String joinStrings(List<String> parts) {
        return join(",", parts); 
     }

    /**
     * Any parse failure, including null or surrounding spaces such as "12 ", returns dflt.
     */
    public static int toInt(String s, int dflt) {
    	int v = dflt;
    	
    	try {
    		v = Integer.parseInt(s);
    	} catch (Exception e) {}
    	
    	return v;
    }

    public static int toInt(String s) {
    	return Util.toInt(s, 0);
    }

    public static long toLong(String s, long dflt) {
    	long v = dflt;
    	
    	try {
    		v = Long.parseLong(s);
    	} catch (Exception e) {}
    	
    	return v;
    }

    public static long toLong(String s) {
    	return Util.toLong(s, 0);
    }
    
    /**
     * Writes the object with Java serialization and Base64-encodes the bytes. It returns "" on
     * IOException, which includes a non-serializable object.
     */
    public static String serialize(Object o) {
    	String s;
    	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);

    	try {
    		ObjectOutputStream os = new ObjectOutputStream(bos);
    		os.writeObject(o);
    		os.close();
    		s = new String(Base64Coder.encode(bos.toByteArray()));
    	} catch (IOException e) {
    		s = "";
			Log.e("Util", "Serialization failed");
		}
    	
    	return s;
    }

    /**
     * Returns null on any failure, such as bad Base64, a corrupt stream or an unknown class.
     */
    public static Object deserialize(String s) {
    	Object o;
    	
    	try {
    		ByteArrayInputStream bis = new ByteArrayInputStream(Base64Coder.decode(s));
    		ObjectInputStream os = new ObjectInputStream(bis);
    		o = os.readObject();
    		os.close();
    	} catch (Exception e) {
    		o = null;
			Log.e("Util", "Deserialization failed");
		}
    	
    	return o;
    }
}
