/*
 * Starts the factory server in-process, trades once through a broker it spawns and kills that
 * broker, then checks refusal of a wrong password and distinct ports for two users.
 */
package jaldefen;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

/** 工厂：每个用户一个 broker 进程（target/jaldefen.jar），由 failsafe 在打包后运行 */
public class BrokerCloudFactoryIT {

	@After
	public void endBrokerProcesses() {
		// Force-kills every descendant of the test JVM and waits for each exit, so broker
		// processes do not outlive a test.
		for (ProcessHandle p : ProcessHandle.current().descendants().toList()) {
			p.destroyForcibly();
			p.onExit().join();
		}
	}

	@Test
	public void factoryBrokerTradesAndIsKilled() throws Exception {
		new Thread() {
			public void run() {
				try {
					BrokerCloudFactoryServer.main(new String[] { "secret" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		Thread.sleep(1000);
		final LinkedBlockingQueue<Deal> deals = new LinkedBlockingQueue<Deal>();
		BrokerCloud broker = new BrokerCloud();
		broker.login("factory,127.0.0.1,5689,me@example.org,secret,jaldefen.BrokerStub,acc,pass");
		Order odr = broker.order("IF2612", 1, 4000, new Date(), new DealListener() {
			public void deal(Deal deal) {
				deals.add(deal);
			}
		}, 0, "t1");
		// With no fill in 5 s poll gives null and .odr throws, failing the test.
		assertSame(odr, deals.poll(5, TimeUnit.SECONDS).odr);
		ProcessHandle process = ProcessHandle.current().children().findFirst().get();
		broker.kill();
		// get throws TimeoutException if the process is still alive after 5 s.
		process.onExit().get(5, TimeUnit.SECONDS);

		/** 下一个客户：密码不对，工厂拒绝 */
		broker.process.out.close();
		try {
			// Only a RuntimeException passes; other exceptions propagate and fail the test.
			new BrokerCloudFactory("127.0.0.1,5689,me@example.org,wrong", broker);
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void secondUserGetsAnotherPort() throws Exception {
		BrokerProcess factory = new BrokerProcess();
		int a = factory.newBroker("a", "secret");
		int b = factory.newBroker("b", "secret");
		assertNotEquals(a, b);
		for (int port : new int[] { a, b })
			new BrokerCloud().login("127.0.0.1," + port + ",me@example.org,secret,jaldefen.BrokerStub,acc,pass");
	}
}
