// Stand-in for the outside com.ibm.pvc.persistence API, which no registry serves: only what
// ConfigurationStorage calls.
package com.ibm.pvc.persistence;

import java.io.File;
import java.util.Hashtable;

/**
 * Keeps a system node and named user nodes in a folder. Each of them is one file there, read when
 * the manager is made and written by flush().
 */
public class PersistenceManager {

	private static final String SYSTEM_FILE = "system";
	private static final String USER_PREFIX = "user.";

	private File dir;
	private Hashtable /*<String,PersistenceNode>*/ roots = new Hashtable();

	private PersistenceManager(File dir) throws PersistenceException {
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new PersistenceException("Cannot make the folder " + dir);
		this.dir = dir;
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			if (files[i].equals(SYSTEM_FILE) || files[i].startsWith(USER_PREFIX))
				roots.put(files[i], PersistenceNode.read(new File(dir, files[i])));
		}
	}

	/**
	 * Returns a manager over the folder "persistence" in the working directory.
	 */
	public static PersistenceManager getPersistenceManager() throws PersistenceException {
		return getPersistenceManager(new File(System.getProperty("user.dir"), "persistence").getPath());
	}

	/**
	 * Returns a manager that keeps its data in the folder path, made if missing.
	 */
	public static PersistenceManager getPersistenceManager(String path) throws PersistenceException {
		return new PersistenceManager(new File(path));
	}

	/**
	 * Drops the manager's nodes from memory. What was not flushed is lost.
	 */
	public static void releasePersistenceManager(PersistenceManager pm) {
		pm.roots.clear();
	}

	public PersistenceNode getSystemNode() {
		return root(SYSTEM_FILE);
	}

	public PersistenceNode getUserNode(String name) {
		return root(USER_PREFIX + name);
	}

	private synchronized PersistenceNode root(String name) {
		PersistenceNode n = (PersistenceNode) roots.get(name);
		if (n == null) {
			n = new PersistenceNode(new File(dir, name));
			roots.put(name, n);
		}
		return n;
	}
}
