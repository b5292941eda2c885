package com.ibm.osg.service.cm;

import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Keeps Configuration Admin data in a PersistenceManager store. Each plain configuration is a
 * child of the MSPid user node, named by its pid. Each factory configuration is stored at the path
 * "fpid/pid" under the MSFPid user node. Loaded configurations are also cached in memory.
 */
public class ConfigurationStorage {

	/**
	 * Both caches are static, so every instance shares them. configs holds plain and factory
	 * configurations alike, keyed by their own pid. configsF maps a factory pid to a Vector of its
	 * configurations. When both locks are held, configs is always taken first.
	 */
	private static Hashtable /*<String,ConfigurationImpl>*/ configs = new Hashtable();
	private static Hashtable /*<String,Vector<ConfigurationImpl>>*/ configsF = new Hashtable();

	// used to generate unique ids for multi-services.
	private static final String GEN_PID = "CM_GENERATED_PID_";
	// key of the system node holding the last generated id
	private static final String NEXT_PID = "NEXT_PID";
	/**
	 * getNextId pre-increments the stored value, so the first generated id is 1.
	 */
	private static final long FIRST_PID = 0; // values to use for first pid

	//names of nodes in the persistent store
	private static final String MSPID_ROOT = "MSPid";
	private static final String MSFPID_ROOT = "MSFPid";

	//names of special config props
	private static final String CM_FPID_PROP = "FPid"; // factory pid
	private static final String CM_LOCATION = "Location";

	// private property created by CM used to store the bundle binding of a 
	// configuration.
	static final String BOUND_BUNDLE_ID = "service.boundBundleID";

	// names for the nodes used by CM to fully preserve property types
	private static final String STRING_NODE = "String";
	private static final String INTEGER_NODE = "Integer";
	private static final String LONG_NODE = "Long";
	private static final String FLOAT_NODE = "Float";
	private static final String DOUBLE_NODE = "Double";
	private static final String BYTE_NODE = "Byte";
	private static final String SHORT_NODE = "Short";
	private static final String BIGINT_NODE = "BigInt";
	private static final String BIGDEC_NODE = "BigDec";
	private static final String CHARACTER_NODE = "Character";
	private static final String BOOLEAN_NODE = "Boolean";
	private static final String VECTOR_NODE = "Vector";
	private static final String ARRAY_NODE = "Array";
	private static final String PR_LONG_NODE = "long";
	private static final String PR_INT_NODE = "int";
	private static final String PR_SHORT_NODE = "short";
	private static final String PR_CHAR_NODE = "char";
	private static final String PR_BYTE_NODE = "byte";
	private static final String PR_BOOLEAN_NODE = "boolean";
	private static final String PR_DOUBLE_NODE = "double";
	private static final String PR_FLOAT_NODE = "float";

	private PersistenceManager pm = null;
	private PersistenceNode CMSysRoot;
	private PersistenceNode MSPidRoot;
	private PersistenceNode MSFPidRoot;

	/**
	 * Fails with IOException if no PersistenceManager can be obtained or the stored data cannot be
	 * read. On return, the caches hold everything found in the store.
	 */
	ConfigurationStorage(BundleContext bc) throws IOException {
		try {
			pm = getPM(bc);
		} catch (PersistenceException e) {
			throw new IOException("Error accessing PersistenceManager");
		}

		if (pm == null) // no PM 
			throw new IOException(Text.CM_ERROR_GETTING_PREFS_SERVICE);

		// Node lookup runs in a privileged block so that callers' permissions are not checked
		// against the store.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				CMSysRoot = pm.getSystemNode();
				MSPidRoot = pm.getUserNode(MSPID_ROOT);
				MSFPidRoot = pm.getUserNode(MSFPID_ROOT);

				return null;
			}
		});

		// close() sets the shared caches to null, so a new instance after a close must recreate
		// them.
		if (configs == null)
			configs = new Hashtable();
		if (configsF == null)
			configsF = new Hashtable();

		// load persisted data
		try {
			load();
		} catch (PersistenceException e) {
			throw new IOException(Text.CM_ERROR_ACCESSING_PREFS + e);
		}
	}

	// create a PersistenceManager for the Configuration Admin
	private PersistenceManager getPM(BundleContext bc) throws PersistenceException {

		// getDataFile returns null when the framework has no file system support. In that case the
		// default PersistenceManager is used.
		File f = bc.getDataFile("");
		PersistenceManager pm;
		if (f == null)
			pm = PersistenceManager.getPersistenceManager();
		else {
			try {
				pm = PersistenceManager.getPersistenceManager(f.getPath());
			} catch (PersistenceException ex) {
				// If a manager rooted at the bundle's data area cannot be made, the default one is
				// used instead.
				pm = PersistenceManager.getPersistenceManager();
			}
		}
		return pm;
	}

	/**
	* Used to load the persisted configuration data. 
	*
	* @exception PersistenceException if the persistent store cannot be read
	*/
	private void load() throws PersistenceException {
		// reload plain MS configs.
		String[] mspids = MSPidRoot.childrenNames();
		// Factory configurations go into configs as well as configsF, so getConfig finds any
		// configuration by pid. A node that makeConfig rejects is skipped. A factory whose
		// children all fail still gets an empty Vector.
		synchronized (configs) {
			for (int i = 0; i < mspids.length; i++) {
				PersistenceNode root = node(MSPidRoot, mspids[i]);
				ConfigurationImpl c = makeConfig(root);
				if (c != null)
					configs.put(mspids[i], c);
			}

			//reload factory configs.
			String[] fnames = MSFPidRoot.childrenNames();

			synchronized (configsF) {
				for (int i = 0; i < fnames.length; i++) {
					PersistenceNode nf = node(MSFPidRoot, fnames[i]);
					String[] names = nf.childrenNames();
					Vector factoryConfigs = new Vector(names.length);

					for (int k = 0; k < names.length; k++) {

						PersistenceNode nt = node(nf, names[k]);
						// get the node for this configuration
						// reload it into memory
						ConfigurationImpl cf = makeConfig(nt);
						if (cf == null)
							continue;

						// Children of a factory node are named by the configuration pid, so
						// names[k] is the pid.
						configs.put(names[k], cf);
						factoryConfigs.addElement(cf);
					}
					configsF.put(fnames[i], factoryConfigs);
				} // end for each factory pid
			}
		}
	}

	/**
	 * Returns the Configuration for the specified pid.
	 */
	ConfigurationImpl getConfig(String pid) {
		synchronized (configs) {
			return (ConfigurationImpl) configs.get(pid);
		}
	}

	/**
	 * Returns a Vector containing all of the Configurations for the specified 
	 * factory pid.
	 */
	Vector getFConfig(String fpid) {
		synchronized (configsF) {
			// Returns the cached Vector itself, not a copy. Later stores and deletes change what
			// the caller holds.
			return (Vector) configsF.get(fpid);
		}
	}

	//	returns an Enumeration containing all config pids.
	Enumeration listAllConfigs() throws IOException {
		synchronized (configs) {
			// The Enumeration is over the live table and is used after the lock is released.
			return configs.keys();
		}
	}

	/**
	 * Also synchronized on this, like storeConfig. Example: the first call for fpid "x" yields
	 * "CM_GENERATED_PID_x_1".
	 */
	synchronized String getNextPID(String fpid) throws IOException {
		return GEN_PID + fpid + "_" + getNextId();
	}

	// returns the next generated ID for MS.
	private long getNextId() { //only synchronized callers
		// Read and write are not atomic, so callers must hold this instance's lock. The counter
		// lives on the system node and is flushed in close().
		long id = CMSysRoot.getLong(NEXT_PID, FIRST_PID);
		CMSysRoot.putLong(NEXT_PID, ++id);
		return id;
	}

	/**
	 * delete the configuration specified in the given ConfigurationImpl from 
	 * persistent storage.
	 */
	protected void deleteConfig(ConfigurationImpl c) throws IOException {
		synchronized (configs) {
			configs.remove(c.pid);
		}

		// A factory configuration is dropped from its factory Vector. Once the Vector is empty,
		// the factory entry itself is removed.
		if (c.fPid != null) {
			synchronized (configsF) {
				Vector v = (Vector) configsF.get(c.fPid);
				if (v != null) {
					v.removeElement(c);
					if (v.size() == 0)
						configsF.remove(c.fPid);
				}
				// If no configuration is left for the factory, the whole factory node is deleted.
				// Otherwise only its "fpid/pid" child is. Store errors are logged, not thrown, so
				// the caches are already updated even when the store is not.
				try {
					// delete from PM
					if (v == null || v.size() == 0)
						removeNode(node(MSFPidRoot, c.fPid));
					else {

						removeNode(node(MSFPidRoot, c.fPid + "/" + c.pid));
					}
				} catch (PersistenceException e) {
					CMActivator.log.logError(Text.CM_ERROR_ACCESSING_PREFS, e);
				}
			}
		} else {
			try {
				removeNode(node(MSPidRoot, c.pid));
			} catch (PersistenceException e) {
				CMActivator.log.logError(Text.CM_ERROR_ACCESSING_PREFS, e);
			}
		}
	}

	/**
	 * store takes a ConfigurationImpl, encapsulates it in a node structure and stores it to persistent storage
	 */
	protected synchronized void storeConfig(ConfigurationImpl c, boolean register) throws IOException {

		// putFactoryConfig appends without checking for an existing entry, so register should be
		// true only when the configuration is not yet cached.
		if (register) {

			synchronized (configs) {
				configs.put(c.pid, c);
			}

			if (c.fPid != null) {
				putFactoryConfig(c);
			}
		}
		// Same layout that load() reads: MSPid/pid for plain configurations, MSFPid/fpid/pid for
		// factory ones.
		PersistenceNode n = null;
		if (c.fPid == null) {
			n = node(MSPidRoot, c.pid);
		} else {
			n = node(MSFPidRoot, new StringBuffer(c.fPid).append("/").append(c.pid).toString());
		}

		// write properties to node
		makePrefs(n, c);
	}

	// place config c onto Factory Config vector for it
	private void putFactoryConfig(ConfigurationImpl c) {

		synchronized (configsF) {
			Vector v = (Vector) configsF.get(c.fPid);
			if (v == null)

				v = new Vector();
			v.addElement(c);
			configsF.put(c.fPid, v);
		}
	}

	/**
	 * Write the CM properties of the configuration into the persistent store node 
	 */
	private void makePrefs(final PersistenceNode n, final ConfigurationImpl c) {

		// service.pid, FPid, Location and the bound bundle id are plain keys on the configuration
		// node. put() skips the matching String properties so they are not stored twice.
		n.put("service.pid", c.pid);
		if (c.fPid != null)
			n.put(CM_FPID_PROP, c.fPid);

		// A cleared location, or a bundleID of -1 (unbound), removes the key stored before.
		if (c.location != null)
			n.put(CM_LOCATION, c.location);
		else
			n.remove(CM_LOCATION);

		if (c.bundleID >= 0)
			n.putLong(BOUND_BUNDLE_ID, c.bundleID);
		else
			n.remove(BOUND_BUNDLE_ID);

		// if no delta props write all props, otherwise only delta props
		if (c.deltaProps != null) {
			// With deltaProps set, only changed keys are written. A value of void.class marks a
			// deleted key. Its original value is passed because its type selects the typed child
			// node the key was stored under.
			Enumeration e = c.deltaProps.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				Object value = c.deltaProps.get(key);
				if (value.equals(void.class))
					remove(n, key, c.originalProps.get(key));
				else
					put(n, key, value);
			}
		} else if (c.props != null) {
			// With no delta, every property is written. Keys already on the node that are no
			// longer in props are not removed here.
			Enumeration e = c.props.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				put(n, key, c.props.get(key));
			}
		}

		// do this in a privileged block
		try {
			// Flush failures are logged and not reported to the caller.
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws PersistenceException {
					n.flush();
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			CMActivator.log.logError(Text.CM_ERROR_ACCESSING_PREFS, e.getException());
		}
	}

	/**
	 * Used to convert the persistent store layout into a form that CM understands.
	 */

	private ConfigurationImpl makeConfig(PersistenceNode n) throws PersistenceException {
		ConfigurationImpl c = null;
		String pid = n.get("service.pid", null);
		String fpid = n.get(CM_FPID_PROP, null);
		String location = n.get(CM_LOCATION, null);

		// -1 is the "unbound" value also used by makePrefs.
		long nBundleID = n.getLong(BOUND_BUNDLE_ID, -1);

		// validate that bound bundle is still installed
		if (nBundleID != -1 && !BundleAgent.isBundlePresent(location)) {
			// If the bundle at the stored location is no longer installed, the binding and
			// location are dropped from the loaded configuration.
			nBundleID = -1; //clean up as well
			location = null;
		}

		// A NullPointerException here is logged as a null pid from the store. The node is then
		// deleted, so the bad entry is not loaded again.
		try {
			c = new ConfigurationImpl(fpid, pid, location, nBundleID);
			CMHeaders props = new CMHeaders(1);
			makeProps(n, props);
			c.props = props;
		} catch (NullPointerException e) {
			CMActivator.log.logWarning(Text.format(Text.CM_ERROR_NULL_PID_FROM_PREFS, new Object[] { n.name()}), null);
			n.removeNode(); // delete the node
		}
		return c;
	}

	//  reconstitutes typed properties as it creates the internal CM representation
	private CMHeaders makeProps(PersistenceNode n, CMHeaders props) throws PersistenceException {

		// Each scalar property is a key under a child named for its type, with the value held as a
		// String. Example: Integer property "port" = 80 is stored as node "Integer" with key
		// "port" = "80". Each Array or Vector value has its own child, named for the property, under
		// the "Array" or "Vector" node. Its "key" entry holds the property name, and its elements
		// are held as "key0", "key1", … under a typed child.
		String[] childNames = n.childrenNames();
		for (int i = 0; i < childNames.length; i++) {

			PersistenceNode n2 = node(n, childNames[i]);
			PersistenceNode n2p = n2.parent();
			// n2's parent is n itself, so p2name is the name of the node above the one being
			// scanned. The Array and Vector forms below apply only when n is a property's node
			// under an Array or Vector node.
			String p2name = n2p.parent().name();
			String[] propNames = n2.keys();

			if (childNames[i].equals(STRING_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {

					String pname = n2p.get("key", null);
					String[] svalue = new String[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						svalue[l] = (String) n2.get(propNames[l], null);

					props.put(pname, svalue);
				}

				else if (p2name.equals(VECTOR_NODE)) {

					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement((String) n2.get(propNames[l], null));

					props.put(pname, v);
				}

				else
					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], n2.get(propNames[j], null));
			} else if (childNames[i].equals(INTEGER_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					Integer[] ivalue = new Integer[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						ivalue[l] = new Integer((String) n2.get(propNames[l], null));

					props.put(pname, ivalue);

				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new Integer((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} else

					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new Integer((String) n2.get(propNames[j], null)));
			} else if (childNames[i].equals(LONG_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					Long[] lvalue = new Long[propNames.length];

					for (int l = 0; l < propNames.length; l++)
						lvalue[l] = new Long((String) n2.get(propNames[l], null));

					props.put(pname, lvalue);
				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);

					for (int l = 0; l < propNames.length; l++)
						v.addElement(new Long((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} else

					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new Long((String) n2.get(propNames[j], null)));
			} else if (childNames[i].equals(FLOAT_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					Float[] fvalue = new Float[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						fvalue[l] = new Float((String) n2.get(propNames[l], null));

					props.put(pname, fvalue);

				} 
				
				else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new Float((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} 
				
				else
					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new Float((String) n2.get(propNames[j], null)));
			} else if (childNames[i].equals(DOUBLE_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					Double[] dvalue = new Double[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						dvalue[l] = new Double((String) n2.get(propNames[l], null));

					props.put(pname, dvalue);
				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new Double((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} else

					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new Double((String) n2.get(propNames[j], null)));
			} else if (childNames[i].equals(BYTE_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					Byte[] bvalue = new Byte[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						bvalue[l] = new Byte((String) n2.get(propNames[l], null));

					props.put(pname, bvalue);
				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new Byte((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} else

					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new Byte((String) n2.get(propNames[j], null)));
			} else if (childNames[i].equals(SHORT_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					Short[] svalue = new Short[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						svalue[l] = new Short((String) n2.get(propNames[l], null));

					props.put(pname, svalue);
				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new Short((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} else

					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new Short((String) n2.get(propNames[j], null)));

			} else if (childNames[i].equals(BIGINT_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					BigInteger[] bivalue = new BigInteger[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						bivalue[l] = new BigInteger((String) n2.get(propNames[l], null));

					props.put(pname, bivalue);
				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new BigInteger((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} else

					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new BigInteger((String) n2.get(propNames[j], null)));
			} else if (childNames[i].equals(BIGDEC_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					BigDecimal[] bdvalue = new BigDecimal[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						bdvalue[l] = new BigDecimal((String) n2.get(propNames[l], null));

					props.put(pname, bdvalue);
				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new BigDecimal((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} else {
					for (int j = 0; j < propNames.length; j++) {
						props.put(propNames[j], new BigDecimal((String) n2.get(propNames[j], null)));
					}
				}
			} else if (childNames[i].equals(CHARACTER_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					Character[] cvalue = new Character[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						cvalue[l] = new Character(((String) n2.get(propNames[l], null)).charAt(0));

					props.put(pname, cvalue);
				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new Character(((String) n2.get(propNames[l], null)).charAt(0)));

					props.put(pname, v);
				} else

					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new Character(((String) n2.get(propNames[j], null)).charAt(0)));
			} else if (childNames[i].equals(BOOLEAN_NODE)) {

				if (p2name.equals(ARRAY_NODE)) {
					String pname = n2p.get("key", null);
					Boolean[] bvalue = new Boolean[propNames.length];
					for (int l = 0; l < propNames.length; l++)
						bvalue[l] = new Boolean((String) n2.get(propNames[l], null));

					props.put(pname, bvalue);
				} else if (p2name.equals(VECTOR_NODE)) {
					String pname = n2p.get("key", null);
					Vector v = new Vector(propNames.length);
					for (int l = 0; l < propNames.length; l++)
						v.addElement(new Boolean((String) n2.get(propNames[l], null)));

					props.put(pname, v);
				} else

					for (int j = 0; j < propNames.length; j++)
						props.put(propNames[j], new Boolean((String) n2.get(propNames[j], null)));
			} else if (childNames[i].equals(VECTOR_NODE) || childNames[i].equals(ARRAY_NODE)) {

				// Vector and Array nodes are not properties themselves. Each property's node below
				// them is scanned recursively, so its typed children are read as one property
				// named by its "key".
				String[] pNames = n2.childrenNames();
				for (int l = 0; l < pNames.length; l++) {

					PersistenceNode n3 = node(n2, pNames[l]);
					makeProps(n3, props);
				}
			} else if (childNames[i].equals(PR_INT_NODE)) {

				// The primitive-array branches are read only with the "key" entry of n, the
				// property's node being scanned.
				String pname = n2p.get("key", null);
				int[] intValue = new int[propNames.length];
				for (int l = 0; l < propNames.length; l++)
					intValue[l] = Integer.parseInt((String) n2.get(propNames[l], null));

				props.put(pname, intValue);
			} else if (childNames[i].equals(PR_LONG_NODE)) {

				String pname = n2p.get("key", null);
				long[] longValue = new long[propNames.length];
				for (int l = 0; l < propNames.length; l++)
					longValue[l] = Long.parseLong((String) n2.get(propNames[l], null));

				props.put(pname, longValue);
			} else if (childNames[i].equals(PR_CHAR_NODE)) {

				String pname = n2p.get("key", null);
				char[] charValue = new char[propNames.length];
				for (int l = 0; l < propNames.length; l++)
					charValue[l] = ((String) n2.get(propNames[l], null)).charAt(0);

				props.put(pname, charValue);
			} else if (childNames[i].equals(PR_SHORT_NODE)) {

				String pname = n2p.get("key", null);
				short[] shortValue = new short[propNames.length];
				for (int l = 0; l < propNames.length; l++)
					shortValue[l] = Short.parseShort((String) n2.get(propNames[l], null));

				props.put(pname, shortValue);
			} else if (childNames[i].equals(PR_DOUBLE_NODE)) {

				String pname = n2p.get("key", null);
				double[] doubleValue = new double[propNames.length];
				for (int l = 0; l < propNames.length; l++)
					doubleValue[l] = Double.parseDouble((String) n2.get(propNames[l], null));

				props.put(pname, doubleValue);
			} else if (childNames[i].equals(PR_FLOAT_NODE)) {

				String pname = n2p.get("key", null);
				float[] floatValue = new float[propNames.length];
				for (int l = 0; l < propNames.length; l++)
					floatValue[l] = Float.parseFloat((String) n2.get(propNames[l], null));

				props.put(pname, floatValue);
			} else if (childNames[i].equals(PR_BYTE_NODE)) {

				String pname = n2p.get("key", null);
				byte[] byteValue = new byte[propNames.length];
				for (int l = 0; l < propNames.length; l++)
					byteValue[l] = Byte.parseByte((String) n2.get(propNames[l], null));

				props.put(pname, byteValue);
			} else if (childNames[i].equals(PR_BOOLEAN_NODE)) {

				String pname = n2p.get("key", null);
				boolean[] boolValue = new boolean[propNames.length];
				for (int l = 0; l < propNames.length; l++)
					boolValue[l] = (new Boolean((String) n2.get(propNames[l], null))).booleanValue();

				props.put(pname, boolValue);
			}
		}
		return props;
	}

	//  Reduces the typed properties put into the Dictionary to String prior to persisting.
	private void put(PersistenceNode n, Object key, Object values) {
		String s;
		try {
			// Keys that are not Strings are silently not stored.
			s = (String) key;
		} catch (ClassCastException e) {
			return;
		}

		// Types are matched by class name. A value of any other type falls through every branch
		// and nothing is stored.
		String type = values.getClass().getName();

		PersistenceNode n2;

		// for a String property type
		if (type.equals(String.class.getName())) {
			String value = (String) values;

			// These three are kept as plain node keys by makePrefs and are not written as String
			// properties.
			if (s.equals("service.pid") || s.equals("service.factoryPid") || s.equals("service.bundleLocation"))
				return;

			n2 = node(n, STRING_NODE);
			n2.put(s, value);

		}

		// for an Integer property type

		else if (type.equals(Integer.class.getName())) {
			n2 = node(n, INTEGER_NODE);

			String sinteger = values.toString();
			n2.put(s, sinteger);
		}

		// for an Long property type

		else if (type.equals(Long.class.getName())) {
			n2 = node(n, LONG_NODE);

			String sl = values.toString();
			n2.put(s, sl);
		}
		// for an Float property type

		else if (type.equals(Float.class.getName())) {

			n2 = node(n, FLOAT_NODE);
			String sf = values.toString();
			n2.put(s, sf);

		}

		// for an Double property type

		else if (type.equals(Double.class.getName())) {
			n2 = node(n, DOUBLE_NODE);

			String sd = values.toString();
			n2.put(s, sd);
		}

		// for an Byte property type

		else if (type.equals(Byte.class.getName())) {
			n2 = node(n, BYTE_NODE);

			String sb = values.toString();
			n2.put(s, sb);
		}

		// for an Short property type

		else if (type.equals(Short.class.getName())) {
			n2 = node(n, SHORT_NODE);

			String sh = values.toString();
			n2.put(s, sh);
		}

		// for an Character property type

		else if (type.equals(Character.class.getName())) {
			n2 = node(n, CHARACTER_NODE);

			String sc = values.toString();
			n2.put(s, sc);
		}

		// for an Boolean property type

		else if (type.equals(Boolean.class.getName())) {
			n2 = node(n, BOOLEAN_NODE);

			String sa = values.toString();
			n2.put(s, sa);
		}

		// for a Vector property type

		else if (type.equals(Vector.class.getName())) {

			n2 = node(node(n, VECTOR_NODE), s);
			int i = 0;
			Vector v = (Vector) values;

			for (Enumeration e = v.elements(); e.hasMoreElements(); i++) {
				// "key" holds the property name and is rewritten for each element. An empty Vector
				// creates the node but writes no "key" entry.
				n2.put("key", s);
				put(n2, new StringBuffer("key").append(i).toString(), e.nextElement());

			}
		}

		// for Arrays

		else if (type.indexOf("[L") == 0) { // for object arrays of all types

			// Class names of object arrays start with "[L", for example "[Ljava.lang.String;".
			// Each element is stored recursively as "key0", "key1", … under a typed child of the
			// property's node under the Array node.
			n2 = node(node(n, ARRAY_NODE), s);
			n2.put("key", s);
			Object[] p = (Object[]) values;
			int i = 0;

			while (i < p.length) {

				put(n2, new StringBuffer("key").append(i).toString(), p[i++]);
			}
		}

		else if (type.charAt(0) == '[') {

			// A primitive array is written under the property's node under the Array node, whose
			// "key" entry holds the property name. "[I", "[J" and so on are the JVM class names for
			// int[], long[] and the other primitive arrays.
			n = node(node(n, ARRAY_NODE), s);
			n.put("key", s);
			if (type.equals("[I")) {
				n2 = node(n, PR_INT_NODE);
				int[] intValue = (int[]) values;
				for (int i = 0; i < intValue.length; i++) {

					n2.putInt(new StringBuffer("key").append(i).toString(), intValue[i]);
				}
			}

			else if (type.equals("[J")) {
				n2 = node(n, PR_LONG_NODE);

				long[] longValue = (long[]) values;
				for (int i = 0; i < longValue.length; i++) {

					n2.putLong(new StringBuffer("key").append(i).toString(), longValue[i]);
				}
			}

			else if (type.equals("[C")) {
				n2 = node(n, PR_CHAR_NODE);
				char[] charValue = (char[]) values;
				for (int i = 0; i < charValue.length; i++) {

					n2.put(new StringBuffer("key").append(i).toString(), (new Character(charValue[i])).toString());
				}
			}

			else if (type.equals("[S")) {
				n2 = node(n, PR_SHORT_NODE);
				short[] shortValue = (short[]) values;

				for (int i = 0; i < shortValue.length; i++) {

					// Shorts and bytes are written through Integer.toString. This gives the same
					// digits that Short.parseShort and Byte.parseByte read back.
					n2.put(new StringBuffer("key").append(i).toString(), (new Integer(shortValue[i])).toString());
				}
			}

			else if (type.equals("[D")) {
				n2 = node(n, PR_DOUBLE_NODE);
				double[] doubleValue = (double[]) values;

				for (int i = 0; i < doubleValue.length; i++) {

					n2.put(new StringBuffer("key").append(i).toString(), (new Double(doubleValue[i])).toString());
				}
			}

			else if (type.equals("[F")) {
				n2 = node(n, PR_FLOAT_NODE);
				float[] floatValue = (float[]) values;

				for (int i = 0; i < floatValue.length; i++) {

					n2.put(new StringBuffer("key").append(i).toString(), (new Float(floatValue[i])).toString());
				}
			}

			else if (type.equals("[B")) {
				n2 = node(n, PR_BYTE_NODE);
				byte[] byteValue = (byte[]) values;
				for (int i = 0; i < byteValue.length; i++) {

					n2.put(new StringBuffer("key").append(i).toString(), (new Integer(byteValue[i])).toString());
				}
			}

			else if (type.equals("[Z")) {
				n2 = node(n, PR_BOOLEAN_NODE);
				boolean[] boolValue = (boolean[]) values;
				for (int i = 0; i < boolValue.length; i++) {

					n2.put(new StringBuffer("key").append(i).toString(), (new Boolean(boolValue[i])).toString());

				}
			}
		}

		else if (type.equals("java.math.BigInteger")) {
			n2 = node(n, BIGINT_NODE);

			String sbi = values.toString();
			n2.put(s, sbi);
		}

		else if (type.equals("java.math.BigDecimal")) {
			n2 = node(n, BIGDEC_NODE);

			String sbd = values.toString();
			n2.put(s, sbd);
		}

	}

	private void remove(PersistenceNode n, Object key, Object values) {
		String s;
		try {
			s = (String) key;
		} catch (ClassCastException e) {
			return;
		}

		// The typed node is chosen the same way put() chooses it, using the type of the value
		// being removed. Unknown types are ignored. A Vector or array has its own node, which
		// holds only its "key" entry, so that entry is removed and the node deleted.
		String type = values.getClass().getName();

		PersistenceNode n2 = null;
		if (type.equals(String.class.getName()))
			n2 = node(n, STRING_NODE);

		else if (type.equals(Integer.class.getName()))
			n2 = node(n, INTEGER_NODE);
		else if (type.equals(Long.class.getName()))
			n2 = node(n, LONG_NODE);
		else if (type.equals(Float.class.getName()))
			n2 = node(n, FLOAT_NODE);
		else if (type.equals(Double.class.getName()))
			n2 = node(n, DOUBLE_NODE);
		else if (type.equals(Byte.class.getName()))
			n2 = node(n, BYTE_NODE);
		else if (type.equals(Short.class.getName()))
			n2 = node(n, SHORT_NODE);
		else if (type.equals(Character.class.getName()))
			n2 = node(n, CHARACTER_NODE);
		else if (type.equals(Boolean.class.getName()))
			n2 = node(n, BOOLEAN_NODE);
		else if (type.equals(Vector.class.getName())) {
			n2 = node(node(n, VECTOR_NODE), s);
			s = "key";
		} else if (type.charAt(0) == '[') {
			n2 = node(node(n, ARRAY_NODE), s);
			s = "key";
		} else if (type.equals("java.math.BigInteger"))
			n2 = node(n, BIGINT_NODE);
		else if (type.equals("java.math.BigDecimal"))
			n2 = node(n, BIGDEC_NODE);
		else
			// unknown object type - do nothing
			return;
		// Once the last key is gone, the typed child node is deleted so empty type nodes do not
		// build up.
		n2.remove(s);
		try {
			if (n2.keys().length == 0)
				removeNode(n2);
		} catch (PersistenceException e) {
			CMActivator.log.logError(Text.CM_ERROR_ACCESSING_PREFS, e);
		}
	}

	/**
	 * Flushes CMSysRoot, MSPidRoot and MSFPidRoot in a privileged block
	 * and releases all resources.
	 */
	protected void close() {
		// Flushes all three roots, including the id counter written by getNextId. Flush errors are
		// only logged, and resources are released anyway.
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws PersistenceException {
					MSPidRoot.flush();
					MSFPidRoot.flush();
					CMSysRoot.flush();
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			CMActivator.log.logError(Text.CM_ERROR_ACCESSING_PREFS, e.getException());
		}

		// release resources
		configs.clear();
		configsF.clear();
		// Setting the shared caches to null is why the constructor recreates them.
		configsF = configs = null;
		CMSysRoot = MSFPidRoot = MSPidRoot = null;
		PersistenceManager.releasePersistenceManager(pm);
		pm = null;
	}

	/**
	 * private method to wrap calls to get a PersistenceNode in a privileged block
	 */
	private PersistenceNode node(final PersistenceNode p, final String s) {
		// s may be a path such as "fpid/pid". The lookup is privileged so that callers'
		// permissions are not checked.
		return (PersistenceNode) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return p.node(s);
			}
		});
	}

	/**
	 * Private method to wrap a call to PersistenceNode.removeNode in a privileged block and convert any exceptions thrown to the correct type
	 */ 
	private void removeNode(final PersistenceNode n) throws PersistenceException {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws PersistenceException {
					n.removeNode();
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			// Rethrows PersistenceException unwrapped so callers see the store's own exception
			// type.
			Exception pex = e.getException();
			if (pex instanceof PersistenceException)
				throw (PersistenceException) pex;
			else
				throw (RuntimeException) pex;
		}
	}

}
