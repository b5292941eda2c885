package com.ibm.osg.service.cm;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The properties of a configuration. Keys are Strings, matched without regard to case and kept
 * as they were written.
 */
public class CMHeaders extends Hashtable {

	public CMHeaders(int initialCapacity) {
		super(initialCapacity);
	}

	public synchronized Object get(Object key) {
		Object k = findKey(key);
		return k == null ? null : super.get(k);
	}

	/**
	 * Throws IllegalArgumentException for a key that is not a String, or that is already here in
	 * another case.
	 */
	public synchronized Object put(Object key, Object value) {
		if (!(key instanceof String))
			throw new IllegalArgumentException(Text.format(Text.HEADER_ILLEGAL_ARGUMENT_EXCEPTION, new Object[] { key }));
		Object k = findKey(key);
		if (k != null && !k.equals(key))
			throw new IllegalArgumentException(Text.format(Text.HEADER_DUPLICATE_KEY_EXCEPTION, new Object[] { key }));
		return super.put(key, value);
	}

	// returns the key as it was written, or null
	private Object findKey(Object key) {
		if (key instanceof String) {
			for (Enumeration e = keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				if (k.equalsIgnoreCase((String) key))
					return k;
			}
		}
		return null;
	}
}
