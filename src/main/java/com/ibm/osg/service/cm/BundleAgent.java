package com.ibm.osg.service.cm;

import org.osgi.framework.BundleContext;

/**
 * Answers questions about the bundles installed in the framework. CMActivator sets its context.
 */
class BundleAgent {

	static BundleContext bc;

	static boolean isBundlePresent(String location) {
		return location != null && bc.getBundle(location) != null;
	}
}
