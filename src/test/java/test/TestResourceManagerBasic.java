/*
 * JUnit tests for a transactional resource manager that persists to two database files and a state
 * file under /tmp. Setup deletes those files and builds a new manager before each test. The tests
 * then drive begin, commit, abort and shutdown, along with resource, customer and reservation
 * calls. They check return values, ids, bills, availability and prices, both inside a transaction
 * and after commit or abort.
 */
package test;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import transaction.InvalidTransactionException;
import transaction.ResourceManagerImpl;
import transaction.ShutdownException;
import transaction.TransactionAbortedException;

public class TestResourceManagerBasic {
	
	private final String db0 = "/tmp/db0.bin";
	private final String db1 = "/tmp/db1.bin";
	private final String rmState = "/tmp/rmState.bin";
	
	private ResourceManagerImpl rm;
	
	@Before
	public void setup() {
		try {
			// Deleting first keeps state left by an earlier test out of this manager; a failed
			// delete is ignored.
			deleteDatabaseFiles(db0, db1, rmState);
			rm = new ResourceManagerImpl(db0, db1, rmState);
		} catch (IOException e) {
			Assert.fail();
		}
	}
	
	private void deleteDatabaseFiles(String ... files) {
		for (String file: files) {
			File f = new File(file);
			if (f.exists()) {
				f.delete();
			}
		}
	}
	
	@Test
	public void test1() {
		try {
			int xid = rm.begin();
			Assert.assertTrue(xid > 0);
			boolean ret  = rm.commit(xid);
			Assert.assertTrue(ret);
		} catch (ShutdownException e) {
			Assert.fail();
		} catch (TransactionAbortedException e) {
			Assert.fail();
		} catch (InvalidTransactionException e) {
			Assert.fail();
		}
	}
	
	@Test(expected=InvalidTransactionException.class)
	public void test2() throws InvalidTransactionException {
		try {
			int xid = rm.begin();
			Assert.assertTrue(xid > 0);
			int xid2 = rm.begin();
			Assert.assertFalse(xid == xid2);
			
			Random r = new Random();
			int invalidXID;
			// Draws random non-negative ids until one differs from both ids just begun, so commit
			// must reject an id that was never started.
			do {
				invalidXID = r.nextInt(Integer.MAX_VALUE);
			} while (invalidXID == xid || invalidXID == xid2);
			
			rm.commit(invalidXID);
			
		} catch (ShutdownException e) {
			Assert.fail();
		} catch (TransactionAbortedException e) {
			Assert.fail();
		}
	}
	
	@Test(expected=ShutdownException.class)
	public void test3() throws ShutdownException {
		rm.shutdown();
		rm.begin();
	}
	
	
	@Test
	public void test4() {
		try {
			int xid = rm.begin();
			Assert.assertTrue(xid > 0);
			int xid2 = rm.begin();
			Assert.assertTrue(xid2 > 0);
			
			//test1 
			Assert.assertTrue(rm.addResource(xid, "hotel:a", 200, 100));
			Assert.assertTrue(rm.addResource(xid2, "hotel:b", 80, 400));
			
			Assert.assertTrue(rm.newCustomer(xid, "customer:a"));
			Assert.assertTrue(rm.newCustomer(xid2, "customer:b"));
			
			Assert.assertTrue(rm.reserveResource(xid2, "hotel:b", "customer:b"));

			// xid cannot reserve hotel:b, which xid2 added and has not committed, and xid2 cannot
			// yet reserve hotel:a, which xid added.
			Assert.assertFalse(rm.reserveResource(xid, "hotel:b", "customer:b"));
			Assert.assertFalse(rm.reserveResource(xid2, "hotel:a", "customer:a"));
			
			boolean ret = rm.commit(xid);
			Assert.assertTrue(ret);
			
			// Once xid has committed, xid2 can reserve hotel:a.
			Assert.assertTrue(rm.reserveResource(xid2, "hotel:a", "customer:a"));
			Assert.assertTrue(rm.reserveResource(xid2, "hotel:b", "customer:a"));
			int bill = rm.queryCustomerBill(xid2, "customer:a");
			// The bill is hotel:a at price 100 plus hotel:b at price 400, giving 500.
			Assert.assertEquals(500, bill);
			rm.abort(xid2);
			
			xid2 = rm.begin();
			bill = rm.queryCustomerBill(xid2, "customer:a");
			// Aborting xid2 discarded both reservations, so a new transaction sees a bill of 0.
			Assert.assertEquals(0, bill);
			rm.commit(xid2);
			
			//test 2
			int xid3 = rm.begin();
			// The resource manager reports -1 for hotel:b because the transaction that added it
			// was aborted.
			Assert.assertEquals(-1, rm.queryResourceAvailability(xid3,"hotel:b"));
			
			Assert.assertEquals(200, rm.queryResourceAvailability(xid3,"hotel:a"));
			
			Assert.assertTrue(rm.reserveResource(xid3, "hotel:a", "customer:a"));
			bill = rm.queryCustomerBill(xid3, "customer:a");
			Assert.assertEquals(100, bill);
			Assert.assertEquals(199, rm.queryResourceAvailability(xid3,"hotel:a"));
			
			Assert.assertTrue(rm.updateResource(xid3, "hotel:a", 10, 120));
			// Updating adds to the count, so 199 plus 10 gives 209.
			Assert.assertEquals(209, rm.queryResourceAvailability(xid3,"hotel:a"));
			Assert.assertEquals(120, rm.queryResourcePrice(xid3,"hotel:a"));
			
			// Lowering by 210 would take 209 below zero, so the update is refused and nothing
			// changes.
			Assert.assertFalse(rm.updateResource(xid3, "hotel:a", -210, 120));
			Assert.assertTrue(rm.updateResource(xid3, "hotel:a", -20, 400));
			Assert.assertEquals(189, rm.queryResourceAvailability(xid3,"hotel:a"));
			Assert.assertEquals(400, rm.queryResourcePrice(xid3,"hotel:a"));
			bill = rm.queryCustomerBill(xid3, "customer:a");
			// The existing reservation is billed at the new price of 400, not the 100 charged when
			// it was made.
			Assert.assertEquals(400, bill);
			
			rm.commit(xid3);
			
		} catch (ShutdownException e) {
			Assert.fail();
		} catch (TransactionAbortedException e) {
			Assert.fail();
		} catch (InvalidTransactionException e) {
			Assert.fail();
		}
	}
	
}
