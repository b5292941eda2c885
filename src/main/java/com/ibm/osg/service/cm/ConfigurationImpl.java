package com.ibm.osg.service.cm;

import java.util.Dictionary;

/**
 * A plain or factory configuration as ConfigurationStorage keeps it.
 */
public class ConfigurationImpl {

	String pid;
	String fPid; // null for a plain configuration
	String location;
	long bundleID; // -1 while unbound
	CMHeaders props;

	// When deltaProps is set, only its keys are stored. A value of void.class marks a key to
	// delete, whose old value is in originalProps.
	Dictionary deltaProps;
	Dictionary originalProps;

	/**
	 * A null pid throws NullPointerException.
	 */
	ConfigurationImpl(String fPid, String pid, String location, long bundleID) {
		if (pid == null)
			throw new NullPointerException();
		this.fPid = fPid;
		this.pid = pid;
		this.location = location;
		this.bundleID = bundleID;
	}
}
