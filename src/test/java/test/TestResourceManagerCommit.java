/*
 * JUnit tests that commit, reopen the manager from the same files to check what was saved, and
 * check that the later of two conflicting commits aborts.
 */
package test;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import transaction.ResourceManagerImpl;
import transaction.TransactionAbortedException;

public class TestResourceManagerCommit {
	
	private final String db0 = "/tmp/db0.bin";
	private final String db1 = "/tmp/db1.bin";
	private final String rmState = "/tmp/rmState.bin";
	
	private ResourceManagerImpl rm;
	
	@Before
	public void setup() throws Exception {
		// Each test starts empty, so its first commit writes db0.
		for (String file: new String[] {db0, db1, rmState}) {
			new File(file).delete();
		}
		rm = new ResourceManagerImpl(db0, db1, rmState);
	}
	
	@Test
	public void testReopen() throws Exception {
		int xid = rm.begin();
		rm.addResource(xid, "hotel:a", 10, 100);
		rm.newCustomer(xid, "customer:a");
		rm.reserveResource(xid, "hotel:a", "customer:a");
		Assert.assertTrue(rm.commit(xid));
		// Never committed, so the reopened manager must not see hotel:b.
		rm.addResource(rm.begin(), "hotel:b", 5, 50);
		
		rm = new ResourceManagerImpl(db0, db1, rmState);
		xid = rm.begin();
		Assert.assertEquals(9, rm.queryResourceAvailability(xid, "hotel:a"));
		// One unit at price 100.
		Assert.assertEquals(100, rm.queryCustomerBill(xid, "customer:a"));
		Assert.assertEquals(-1, rm.queryResourceAvailability(xid, "hotel:b"));
		rm.updateResource(xid, "hotel:a", -4, 300);
		Assert.assertTrue(rm.commit(xid));
		
		// The second commit wrote db1.
		rm = new ResourceManagerImpl(db0, db1, rmState);
		xid = rm.begin();
		Assert.assertEquals(5, rm.queryResourceAvailability(xid, "hotel:a"));
		// The bill uses the updated price: one unit at 300.
		Assert.assertEquals(300, rm.queryCustomerBill(xid, "customer:a"));
	}
	
	@Test
	public void testConflict() throws Exception {
		int xid = rm.begin();
		rm.addResource(xid, "hotel:a", 1, 100);
		rm.newCustomer(xid, "customer:a");
		rm.newCustomer(xid, "customer:b");
		Assert.assertTrue(rm.commit(xid));
		
		int xid1 = rm.begin();
		int xid2 = rm.begin();
		Assert.assertTrue(rm.reserveResource(xid1, "hotel:a", "customer:a"));
		// Both succeed because each transaction still sees count 1 in its own view.
		Assert.assertTrue(rm.reserveResource(xid2, "hotel:a", "customer:b"));
		Assert.assertTrue(rm.commit(xid1));
		try {
			// xid1's commit replaced hotel:a, so xid2's copy no longer rests on the committed
			// record.
			rm.commit(xid2);
			Assert.fail();
		} catch (TransactionAbortedException e) {
		}
		
		xid = rm.begin();
		Assert.assertEquals(0, rm.queryResourceAvailability(xid, "hotel:a"));
		Assert.assertEquals(100, rm.queryCustomerBill(xid, "customer:a"));
		// customer:b's reservation was never committed, so it holds nothing.
		Assert.assertEquals(0, rm.queryCustomerBill(xid, "customer:b"));
	}
}
