/*
 * Keeps resources, each with a count and price, and customers, each with units held per resource,
 * in one map keyed by a prefixed name. Each transaction works on private copies of the records it
 * changes. Reads go through find, which prefers the transaction's copy, and writes go through
 * change, which copies a record on its first write. Commit checks that every copy still rests on
 * the current committed record, writes the new map to whichever db file is not in use, then stores
 * that file's index in rmState, which the constructor reads to reload. After shutdown every public
 * call throws ShutdownException.
 */
package transaction;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Resources and customers under transactions; commit writes the db file not in use, then rmState. */
public class ResourceManagerImpl {

	/**
	 * The prefixes keep a resource and a customer of the same name apart in the one map.
	 */
	private static final String RESOURCE = "resource:";
	private static final String CUSTOMER = "customer:";

	/** A resource (count, price) or a customer (units held of each resource). */
	private static class Record implements Serializable {
		int count, price;
		/**
		 * Used by customers only: resource name, without prefix, mapped to the units reserved.
		 */
		HashMap<String, Integer> held = new HashMap<>();
		/** The committed record that a private copy was taken from, null for a new one. */
		transient Record base;
	}

	private final String[] dbs;
	private final String rmState;
	/** Index in dbs of the committed state's file; the first commit writes db0. */
	private int inUse = 1;
	/**
	 * Replaced whole on commit and never changed in place, which is what lets commit compare base
	 * records by identity.
	 */
	private HashMap<String, Record> committed = new HashMap<>();
	/**
	 * Transaction id mapped to its private copies by key; an id is valid only while it is here.
	 */
	private final HashMap<Integer, HashMap<String, Record>> running = new HashMap<>();
	/**
	 * Ids start at 1 and are not restored on reload, so a reopened manager numbers from 1 again.
	 */
	private int lastXid;
	private boolean down;

	@SuppressWarnings("unchecked")
	public ResourceManagerImpl(String db0, String db1, String rmState) throws IOException {
		dbs = new String[] {db0, db1};
		this.rmState = rmState;
		if (new File(rmState).exists()) {
			// rmState holds only the index written by commit; without the file the manager starts
			// empty with inUse 1.
			inUse = Integer.parseInt(Files.readString(Path.of(rmState)));
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dbs[inUse]))) {
				committed = (HashMap<String, Record>) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
	}

	private void live() throws ShutdownException {
		if (down) {
			throw new ShutdownException();
		}
	}

	/**
	 * Fails for an id that was never begun or was already committed or aborted.
	 */
	private HashMap<String, Record> copies(int xid) throws ShutdownException, InvalidTransactionException {
		live();
		HashMap<String, Record> copies = running.get(xid);
		if (copies == null) {
			throw new InvalidTransactionException();
		}
		return copies;
	}

	/** The record as xid sees it: its own copy, else the committed one. */
	private Record find(int xid, String key) throws ShutdownException, InvalidTransactionException {
		return copies(xid).getOrDefault(key, committed.get(key));
	}

	/** The private copy that xid changes, taken on the first change. */
	private Record change(int xid, String key) {
		// Each caller runs find first, which has checked xid, so running.get is not null here.
		return running.get(xid).computeIfAbsent(key, k -> {
			Record copy = new Record();
			// A new key gets base null, so commit aborts if another transaction committed that key
			// first.
			copy.base = committed.get(k);
			if (copy.base != null) {
				copy.count = copy.base.count;
				copy.price = copy.base.price;
				// held is copied into a fresh map, so changes never reach the committed customer.
				copy.held.putAll(copy.base.held);
			}
			return copy;
		});
	}

	public int begin() throws ShutdownException {
		live();
		running.put(++lastXid, new HashMap<>());
		return lastXid;
	}

	public boolean commit(int xid) throws ShutdownException, TransactionAbortedException, InvalidTransactionException {
		HashMap<String, Record> copies = copies(xid);
		// Removed before the checks, so after an abort here the same xid is invalid.
		running.remove(xid);
		HashMap<String, Record> next = new HashMap<>(committed);
		// Example: xid1 and xid2 both copy hotel:a with base R; xid1 commits its copy R1, so for
		// xid2 committed.get gives R1, not R, and it aborts.
		for (Map.Entry<String, Record> e : copies.entrySet()) {
			// Another transaction committed this record since it was copied.
			if (committed.get(e.getKey()) != e.getValue().base) {
				throw new TransactionAbortedException();
			}
			// The copy becomes a committed record, with base null like records read from disk.
			e.getValue().base = null;
			next.put(e.getKey(), e.getValue());
		}
		try {
			// Only the other file is overwritten, so a failed write leaves the committed file
			// whole.
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dbs[1 - inUse]))) {
				out.writeObject(next);
			}
			// rmState switches only after the new file is fully written.
			Files.writeString(Path.of(rmState), "" + (1 - inUse));
		} catch (IOException e) {
			// On failure inUse and committed keep their old values.
			throw new TransactionAbortedException();
		}
		// Example: from inUse 1 the first commit writes db0, sets rmState to 0 and inUse to 0; the
		// next writes db1.
		inUse = 1 - inUse;
		committed = next;
		return true;
	}

	public void abort(int xid) throws ShutdownException, InvalidTransactionException {
		copies(xid);
		running.remove(xid);
	}

	public void shutdown() throws ShutdownException {
		live();
		down = true;
		// Running transactions are dropped unsaved; committed state stays on disk.
		running.clear();
	}

	public boolean addResource(int xid, String name, int count, int price) throws ShutdownException, InvalidTransactionException {
		// Fails if xid already sees the name, whether committed or added earlier in xid.
		if (find(xid, RESOURCE + name) != null) {
			return false;
		}
		Record resource = change(xid, RESOURCE + name);
		resource.count = count;
		resource.price = price;
		return true;
	}

	public boolean updateResource(int xid, String name, int countChange, int price) throws ShutdownException, InvalidTransactionException {
		Record resource = find(xid, RESOURCE + name);
		// Example: count 3 with countChange -4 gives -1, so it returns false and nothing changes;
		// price is replaced, not added.
		if (resource == null || resource.count + countChange < 0) {
			return false;
		}
		resource = change(xid, RESOURCE + name);
		resource.count += countChange;
		resource.price = price;
		return true;
	}

	public boolean newCustomer(int xid, String name) throws ShutdownException, InvalidTransactionException {
		if (find(xid, CUSTOMER + name) != null) {
			return false;
		}
		change(xid, CUSTOMER + name);
		return true;
	}

	public boolean reserveResource(int xid, String resource, String customer) throws ShutdownException, InvalidTransactionException {
		Record found = find(xid, RESOURCE + resource);
		// Both records are checked before either change, so a failed reservation creates no
		// copies.
		if (found == null || found.count == 0 || find(xid, CUSTOMER + customer) == null) {
			return false;
		}
		change(xid, RESOURCE + resource).count--;
		// Example: two reservations of hotel:a lower its count by 2 and set the customer's hotel:a
		// entry to 2.
		change(xid, CUSTOMER + customer).held.merge(resource, 1, Integer::sum);
		return true;
	}

	public int queryResourceAvailability(int xid, String name) throws ShutdownException, InvalidTransactionException {
		Record resource = find(xid, RESOURCE + name);
		return resource == null ? -1 : resource.count;
	}

	public int queryResourcePrice(int xid, String name) throws ShutdownException, InvalidTransactionException {
		Record resource = find(xid, RESOURCE + name);
		return resource == null ? -1 : resource.price;
	}

	public int queryCustomerBill(int xid, String customer) throws ShutdownException, InvalidTransactionException {
		Record found = find(xid, CUSTOMER + customer);
		if (found == null) {
			return -1;
		}
		int bill = 0;
		for (Map.Entry<String, Integer> e : found.held.entrySet()) {
			// Uses each resource's current price as xid sees it: 2 units at 300 add 600.
			bill += find(xid, RESOURCE + e.getKey()).price * e.getValue();
		}
		return bill;
	}
}
