package com.ibm.osg.service.cm;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Started by the framework: opens the ConfigurationStorage, which loads what is stored, and closes
 * it on stop.
 */
public class CMActivator implements BundleActivator {

	static Log log;

	ConfigurationStorage storage;

	public void start(BundleContext bc) throws Exception {
		log = new Log();
		BundleAgent.bc = bc;
		try {
			storage = new ConfigurationStorage(bc);
		} catch (Exception e) {
			log.logError(Text.CM_ERROR_WHILE_STARTING, e);
			throw e;
		}
	}

	public void stop(BundleContext bc) throws Exception {
		try {
			storage.close();
		} catch (Exception e) {
			log.logError(Text.CM_ERROR_WHILE_STOPPING, e);
			throw e;
		}
		storage = null;
	}

	/**
	 * Writes to standard error; no log service is needed.
	 */
	static class Log {

		void logError(String msg, Throwable t) {
			log("ERROR", msg, t);
		}

		void logWarning(String msg, Throwable t) {
			log("WARNING", msg, t);
		}

		private void log(String level, String msg, Throwable t) {
			System.err.println("[CM] " + level + ": " + msg);
			if (t != null)
				t.printStackTrace();
		}
	}
}
