// Stand-in for the outside com.ibm.pvc.persistence API, which no registry serves: only what
// ConfigurationStorage calls.
package com.ibm.pvc.persistence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of a tree of named nodes, each holding String values by key. Keys and children are
 * listed in the order they were first written. A root node writes its whole tree to its file.
 */
public class PersistenceNode {

	private String name;
	private PersistenceNode parent;
	private File file; // roots only
	private Vector /*<String>*/ keys = new Vector();
	private Hashtable /*<String,String>*/ values = new Hashtable();
	private Vector /*<String>*/ childNames = new Vector();
	private Hashtable /*<String,PersistenceNode>*/ children = new Hashtable();

	private PersistenceNode(PersistenceNode parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	// a root node, named by its file
	PersistenceNode(File file) {
		this(null, file.getName());
		this.file = file;
	}

	public String get(String key, String def) {
		String value = (String) values.get(key);
		return value == null ? def : value;
	}

	public synchronized void put(String key, String value) {
		if (!values.containsKey(key))
			keys.addElement(key);
		values.put(key, value);
	}

	public long getLong(String key, long def) {
		String value = get(key, null);
		return value == null ? def : Long.parseLong(value);
	}

	public void putLong(String key, long value) {
		put(key, String.valueOf(value));
	}

	public void putInt(String key, int value) {
		put(key, String.valueOf(value));
	}

	public synchronized void remove(String key) {
		if (values.remove(key) != null)
			keys.removeElement(key);
	}

	public synchronized String[] keys() throws PersistenceException {
		return toArray(keys);
	}

	public synchronized String[] childrenNames() throws PersistenceException {
		return toArray(childNames);
	}

	private static String[] toArray(Vector v) {
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/**
	 * Returns the node at the relative path, such as "fpid/pid", making each missing node on it.
	 */
	public synchronized PersistenceNode node(String path) {
		int slash = path.indexOf('/');
		String first = slash == -1 ? path : path.substring(0, slash);
		PersistenceNode child = (PersistenceNode) children.get(first);
		if (child == null) {
			child = new PersistenceNode(this, first);
			childNames.addElement(first);
			children.put(first, child);
		}
		return slash == -1 ? child : child.node(path.substring(slash + 1));
	}

	public PersistenceNode parent() {
		return parent;
	}

	public String name() {
		return name;
	}

	/**
	 * Takes this node and all below it out of the tree. The next flush() drops it from the file.
	 */
	public void removeNode() throws PersistenceException {
		synchronized (parent) {
			parent.childNames.removeElement(name);
			parent.children.remove(name);
		}
	}

	/**
	 * Writes the whole tree this node belongs to into its root's file.
	 */
	public void flush() throws PersistenceException {
		PersistenceNode root = this;
		while (root.parent != null)
			root = root.parent;
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(root.file)));
			try {
				root.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PersistenceException("Cannot write " + root.file + ": " + e);
		}
	}

	// the file holds, for each node, its keys with their values, then its children by name
	private synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(keys.size());
		for (int i = 0; i < keys.size(); i++) {
			writeString(out, (String) keys.elementAt(i));
			writeString(out, (String) values.get(keys.elementAt(i)));
		}
		out.writeInt(childNames.size());
		for (int i = 0; i < childNames.size(); i++) {
			writeString(out, (String) childNames.elementAt(i));
			((PersistenceNode) children.get(childNames.elementAt(i))).write(out);
		}
	}

	static PersistenceNode read(File file) throws PersistenceException {
		PersistenceNode root = new PersistenceNode(file);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				root.read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PersistenceException("Cannot read " + file + ": " + e);
		}
		return root;
	}

	private void read(DataInputStream in) throws IOException {
		for (int i = in.readInt(); i > 0; i--)
			put(readString(in), readString(in));
		for (int i = in.readInt(); i > 0; i--)
			node(readString(in)).read(in);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}
}
