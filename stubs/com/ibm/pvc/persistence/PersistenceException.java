// Stand-in for the outside com.ibm.pvc.persistence API, which no registry serves: only what
// ConfigurationStorage calls.
package com.ibm.pvc.persistence;

/**
 * Thrown when the store cannot be read or written.
 */
public class PersistenceException extends Exception {

	public PersistenceException(String msg) {
		super(msg);
	}
}
