/*
 * Each test starts a fresh server on the next port from scripted standard input and collects fills
 * through one shared listener queue.
 */
package jaldefen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** 远程券商：BrokerCloud 经回环连到如 main 所启的 BrokerCloudServer，背后是 BrokerStub */
public class BrokerCloudServerTest {

	/**
	 * Static so the count carries across the instance JUnit makes per test; the first login uses
	 * 31001.
	 */
	static int port = 31000;

	LinkedBlockingQueue<Deal> deals = new LinkedBlockingQueue<Deal>();
	DealListener dl = new DealListener() {
		public void deal(Deal deal) {
			deals.add(deal);
		}
	};

	BrokerCloud login(String passwd) throws Exception {
		port++;
		// main is given these lines through a replaced System.in.
		System.setIn(new ByteArrayInputStream(("jni\nlbroker " + port + " secret\n").getBytes()));
		BrokerCloudServer.main(new String[0]);
		BrokerCloud broker = new BrokerCloud();
		broker.login("127.0.0.1," + port + ",me@example.org," + passwd + ",jaldefen.BrokerStub,acc,pass");
		return broker;
	}

	@Test
	public void orderDealPositionsRight() throws Exception {
		BrokerCloud broker = login("secret");
		Order odr = broker.order("IF2612", 3, 4000.5, new Date(), dl, 0, "t1");
		assertTrue(odr.oid.length > 0);
		Deal deal = deals.poll(5, TimeUnit.SECONDS);
		assertSame(odr, deal.odr);
		assertEquals(4000.5, deal.pri, 0.001);
		// The order has filled already, so cancel gives false.
		assertFalse(broker.cancel(odr.oid));
		assertEquals("[IF2612]", broker.getPositions().toString());
		assertEquals(3, broker.getOI("IF2612"));
		assertEquals(0, broker.getOI("IH2612"));
		// 1000000 - 3 × 4000.5 = 987998.5 remains.
		assertEquals(1000000 - 3 * 4000.5, broker.getRight(), 0.001);
	}

	@Test
	public void cancelOpenOrder() throws Exception {
		BrokerCloud broker = login("secret");
		Order odr = broker.order("IF2612", 1, 4000, new Date(), dl, 0, "t1");
		// Cancelled before the 500 ms fill, so no deal arrives and open interest stays 0.
		assertTrue(broker.cancel(odr.oid));
		assertNull(deals.poll(1, TimeUnit.SECONDS));
		assertEquals(0, broker.getOI("IF2612"));
	}

	@Test
	public void echo() throws Exception {
		BrokerCloud broker = login("secret");
		long t = Long.parseLong(broker.handShake("echo", ""));
		assertTrue(Math.abs(t - new Date().getTime()) < 5000);
	}

	/** 一帧分两段到达，仍整帧读入 */
	@Test(timeout = 10000)
	public void frameInTwoParts() throws Exception {
		BrokerCloud broker = login("secret");
		byte[] msg = "9,echo".getBytes();
		// Header 0, 6: the payload length for "9,echo", high byte first.
		broker.out.write(new byte[] { 0, (byte) msg.length });
		broker.out.write(msg, 0, 3);
		Thread.sleep(500);
		// "9,e" and then, 500 ms later, "cho".
		broker.out.write(msg, 3, msg.length - 3);
		synchronized (broker) {
			// Same wait loop as _handShake; the 10 s timeout fails the test if id 9 never gets an
			// answer.
			while (!broker.answers.containsKey("9"))
				broker.wait();
		}
	}

	@Test(expected = RuntimeException.class)
	public void wrongPasswordIsRefused() throws Exception {
		login("wrong");
	}

	@Test
	public void unreadableOrderGivesNull() throws Exception {
		assertNull(login("secret").order("IF2612", 1, 4000, new Date(), dl, 0, ""));
	}

	@Test(expected = Exception.class)
	public void killNeedsFactory() throws Exception {
		// kill on a broker logged in without the factory is expected to throw.
		login("secret").kill();
	}
}
