/*
 * Starts a Felix framework for each test and reaches the storage through the CMActivator that
 * Felix runs as a system bundle activator. Most tests store configurations, call reopen() so that
 * a new storage reads the system bundle's data area, and then check what came back: property
 * types, generated factory pids, delta updates, deletes and bundle bindings. One test writes a
 * node straight into the persistence store to check how loading handles it. The last two tests
 * exercise CMHeaders and Text.format without the framework.
 */
package com.ibm.osg.service.cm;

import static org.junit.Assert.*;

import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * Each test starts a Felix framework whose system bundle runs a CMActivator, so the storage lives
 * in the system bundle's data area.
 */
public class ConfigurationStorageTest {

	/**
	 * A fresh folder per test means no test sees configurations stored by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Felix felix;
	/**
	 * JUnit makes a new test object for each test, so each test gets its own activator and
	 * storage.
	 */
	private CMActivator activator = new CMActivator();

	@Before
	public void startFramework() throws Exception {
		Hashtable config = new Hashtable();
		// The framework's storage, and so the system bundle's data area, lives in the temporary
		// folder.
		config.put("org.osgi.framework.storage", tmp.getRoot().getPath());
		// Felix starts this activator during felix.start(), so storage() is ready once this method
		// returns.
		config.put("felix.systembundle.activators", Collections.singletonList(activator));
		felix = new Felix(config);
		felix.start();
	}

	@After
	public void stopFramework() throws Exception {
		felix.stop();
		// Stopping the framework calls activator.stop, which closes the storage; the wait is at
		// most ten seconds.
		felix.waitForStop(10000);
	}

	private BundleContext context() {
		return felix.getBundleContext();
	}

	private ConfigurationStorage storage() {
		return activator.storage;
	}

	// closes the storage and opens a new one over the same data area, as a bundle restart does
	private ConfigurationStorage reopen() throws Exception {
		// The old storage is closed before the new one is made, so a test that reads after
		// reopen() sees only what the closed storage left on disk.
		activator.stop(context());
		activator.start(context());
		return storage();
	}

	private ConfigurationImpl store(String fpid, String pid, String key, Object value) throws Exception {
		// A null location with bundleID -1 makes the configuration unbound.
		ConfigurationImpl c = new ConfigurationImpl(fpid, pid, null, -1);
		c.props = new CMHeaders(4);
		c.props.put(key, value);
		storage().storeConfig(c, true);
		return c;
	}

	@Test
	public void storedPropertiesComeBackWithTheirTypes() throws Exception {
		Hashtable values = new Hashtable();
		values.put("string", "text");
		values.put("integer", Integer.valueOf(80));
		values.put("long", Long.valueOf(1L << 40));
		values.put("float", Float.valueOf(1.5f));
		values.put("double", Double.valueOf(2.25));
		values.put("byte", Byte.valueOf((byte) -3));
		values.put("short", Short.valueOf((short) 300));
		values.put("character", Character.valueOf('c'));
		values.put("boolean", Boolean.TRUE);
		values.put("bigInteger", new BigInteger("123456789012345678901234567890"));
		values.put("bigDecimal", new BigDecimal("1.000000000000000000001"));
		values.put("names", new String[] { "a", "b" });
		Vector longs = new Vector();
		longs.addElement(Long.valueOf(2));
		longs.addElement(Long.valueOf(1));
		values.put("longs", longs);
		Vector strings = new Vector();
		strings.addElement("x");
		values.put("strings", strings);
		ConfigurationImpl c = new ConfigurationImpl(null, "plain", null, -1);
		c.props = new CMHeaders(values.size());
		c.props.putAll(values);
		// The int[] is put only into the stored properties, so it must be removed before the
		// Hashtable comparison below.
		c.props.put("ints", new int[] { 3, 1, 2 });
		storage().storeConfig(c, true);

		CMHeaders props = reopen().getConfig("plain").props;
		// Arrays have no value equality, so both arrays are checked and removed before the
		// remaining values are compared.
		assertArrayEquals(new int[] { 3, 1, 2 }, (int[]) props.remove("ints"));
		assertArrayEquals((String[]) values.remove("names"), (String[]) props.remove("names"));
		// This relies on equals of each value: BigDecimal equality also compares scale, and 1L <<
		// 40 (1099511627776) lies outside the int range.
		assertEquals(values, new Hashtable(props));
	}

	@Test
	public void factoryPidsCountOnAfterReopen() throws Exception {
		ConfigurationStorage s = storage();
		String pid1 = s.getNextPID("f");
		String pid2 = s.getNextPID("f");
		// Generated pids are numbered per factory pid, starting at 1.
		assertEquals("CM_GENERATED_PID_f_1", pid1);
		assertEquals("CM_GENERATED_PID_f_2", pid2);
		store("f", pid1, "n", new Integer[] { Integer.valueOf(1) });
		store("f", pid2, "n", new BigInteger[] { BigInteger.ONE, BigInteger.TEN });

		s = reopen();
		Vector v = s.getFConfig("f");
		assertEquals(2, v.size());
		// The test expects the factory configurations in the order they were stored.
		assertEquals(pid1, ((ConfigurationImpl) v.elementAt(0)).pid);
		assertArrayEquals(new Integer[] { Integer.valueOf(1) }, (Object[]) ((ConfigurationImpl) v.elementAt(0)).props.get("n"));
		assertArrayEquals(new BigInteger[] { BigInteger.ONE, BigInteger.TEN }, (Object[]) ((ConfigurationImpl) v.elementAt(1)).props.get("n"));
		// After reopen the count continues at 3 rather than restarting.
		assertEquals("CM_GENERATED_PID_f_3", s.getNextPID("f"));
	}

	@Test
	public void listAllConfigsHoldsPlainAndFactoryPids() throws Exception {
		store(null, "a", "k", "v");
		store("f", "b", "k", "v");

		HashSet pids = new HashSet();
		for (Enumeration e = reopen().listAllConfigs(); e.hasMoreElements();)
			pids.add(e.nextElement());
		// The set ignores order and holds both the plain pid "a" and the factory pid "b".
		assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "a", "b" })), pids);
	}

	@Test
	public void deltaUpdateWritesChangesAndRemovesVoidKeys() throws Exception {
		ConfigurationImpl c = store(null, "d", "kept", "old");
		c.props.put("dropped", Long.valueOf(7));
		c.props.put("droppedVector", new Vector(Collections.singletonList("x")));
		c.props.put("droppedArray", new int[] { 1 });
		storage().storeConfig(c, false);

		// originalProps holds the old values, and deltaProps lists only what changed; void.class
		// marks a key to delete.
		c.originalProps = c.props;
		c.deltaProps = new Hashtable();
		c.deltaProps.put("kept", "new");
		// Deleted keys cover a scalar, a Vector and an array value.
		c.deltaProps.put("dropped", void.class);
		c.deltaProps.put("droppedVector", void.class);
		c.deltaProps.put("droppedArray", void.class);
		storage().storeConfig(c, false);

		CMHeaders props = reopen().getConfig("d").props;
		assertEquals("new", props.get("kept"));
		assertEquals(Collections.singleton("kept"), new HashSet(Collections.list(props.keys())));
	}

	@Test
	public void deleteConfigRemovesPlainFactoryAndLastFactoryConfigurations() throws Exception {
		ConfigurationImpl plain = store(null, "p", "k", "v");
		ConfigurationImpl f1 = store("f", "f1", "k", "v");
		ConfigurationImpl f2 = store("f", "f2", "k", "v");

		storage().deleteConfig(plain);
		storage().deleteConfig(f1);
		ConfigurationStorage s = reopen();
		assertNull(s.getConfig("p"));
		assertNull(s.getConfig("f1"));
		// Deleting f1 leaves one configuration under factory "f".
		assertEquals(1, s.getFConfig("f").size());

		s.deleteConfig(s.getConfig("f2"));
		// Deleting the last configuration of a factory makes getFConfig return null, both before
		// and after reopen.
		assertNull(s.getFConfig("f"));
		s = reopen();
		assertNull(s.getConfig("f2"));
		assertNull(s.getFConfig("f"));
	}

	@Test
	public void reloadKeepsBindingToInstalledBundleOnly() throws Exception {
		// The system bundle is installed and has id 0, so its binding should survive a reload.
		String installed = context().getBundle().getLocation();
		storage().storeConfig(new ConfigurationImpl(null, "bound", installed, 0), true);
		storage().storeConfig(new ConfigurationImpl(null, "gone", "file:/not/installed.jar", 5), true);

		ConfigurationStorage s = reopen();
		assertEquals(0, s.getConfig("bound").bundleID);
		assertEquals(installed, s.getConfig("bound").location);
		// The location names no installed bundle, so the reload drops the binding: bundleID -1 and
		// a null location.
		assertEquals(-1, s.getConfig("gone").bundleID);
		assertNull(s.getConfig("gone").location);

		ConfigurationImpl unbound = s.getConfig("bound");
		unbound.location = null;
		unbound.bundleID = -1;
		// An unbinding stored by hand must also persist across reopen.
		s.storeConfig(unbound, false);
		unbound = reopen().getConfig("bound");
		assertEquals(-1, unbound.bundleID);
		assertNull(unbound.location);
	}

	@Test
	public void nodeWithoutPidIsLoggedAndLeftOut() throws Exception {
		activator.stop(context());
		String data = context().getDataFile("").getPath();
		PersistenceManager pm = PersistenceManager.getPersistenceManager(data);
		PersistenceNode root = pm.getUserNode("MSPid");
		// The node has a Location but no pid; flush writes it to the user node's file before the
		// storage reads it.
		root.node("nopid").put("Location", "somewhere");
		root.flush();

		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// Log writes to System.err, so the error is captured here, and the finally block restores
		// the stream even if start throws.
		System.setErr(new PrintStream(logged, true));
		try {
			activator.start(context());
		} finally {
			System.setErr(err);
		}
		assertTrue(logged.toString(), logged.toString().contains("A null pid was returned from PM for node \"nopid\""));
		assertFalse(storage().listAllConfigs().hasMoreElements());

		activator.stop(context());
		pm = PersistenceManager.getPersistenceManager(data);
		// After the next stop, the node without a pid is gone from the stored data.
		assertEquals(0, pm.getUserNode("MSPid").childrenNames().length);
		// Restarting the activator leaves an open storage for stopFramework to close.
		activator.start(context());
	}

	@Test
	public void headerKeysAreStringsMatchedWithoutCase() {
		CMHeaders h = new CMHeaders(2);
		h.put("Port", Integer.valueOf(80));
		assertEquals(Integer.valueOf(80), h.get("PORT"));
		// The key keeps the case in which it was first written.
		assertEquals("Port", h.keys().nextElement());
		h.put("Port", Integer.valueOf(81));
		assertEquals(Integer.valueOf(81), h.get("port"));
		try {
			// The same key in another case is refused rather than merged.
			h.put("port", Integer.valueOf(82));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("The key \"port\" already exists in another case variation", e.getMessage());
		}
		try {
			h.put(Integer.valueOf(1), "v");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("The key \"1\" is not a string", e.getMessage());
		}
	}

	@Test
	public void formatReplacesSingleDigitTokens() {
		// "{0}" becomes "x", and "{1}", which has no argument, is dropped.
		assertEquals("axb", Text.format("a{0}b{1}", new Object[] { "x" }));
		// Only a single digit in braces is a token; "{10}" and "{a}" stay as written.
		assertEquals("{10}{a}y", Text.format("{10}{a}{0}", new Object[] { "y" }));
		assertEquals("no tokens", Text.format("no tokens", null));
	}
}
