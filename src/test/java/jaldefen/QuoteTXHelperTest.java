/*
 * Checks that QuoteTXHelper, bound to "IF", reports open then close at clock times a few seconds
 * ahead, and stays silent when both times have passed.
 */
package jaldefen;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class QuoteTXHelperTest {

	LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	/** 开收盘时间：从现在起 ms 毫秒后的 HH:mm:ss */
	QuoteTXHelper bind(long openMs, long closeMs) {
		long now = System.currentTimeMillis();
		// substring(11) drops yyyy-MM-dd and the space; e.g. now + 2000 ms at 10:00:00.4 gives
		// 10:00:02.
		QuoteTXHelper helper = new QuoteTXHelper(Util.formatL(new Date(now + openMs)).substring(11),
				Util.formatL(new Date(now + closeMs)).substring(11));
		helper.bind("IF", new QuoteListener() {
			public void dayOpen(Date date) {
				heard.add("open");
			}

			public void dayClose() {
				heard.add("close");
			}
		});
		return helper;
	}

	@Test
	public void opensThenCloses() throws Exception {
		bind(2000, 3000);
		assertEquals("open", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("close", heard.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void pastTimesAreIgnored() throws Exception {
		bind(-2000, -1000);
		// Nothing may arrive within 1.5 s.
		assertNull(heard.poll(1500, TimeUnit.MILLISECONDS));
	}
}
