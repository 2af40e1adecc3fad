package jaldefen;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 替身（stand-in）：代替券商的本地交易引擎（JNI），该引擎此处没有。
 * 自己记单子、持仓和资金：挂着的单子半秒后按自身的价和量成交，经 eng_deal 回报。
 */
public class BrokerStub extends BrokerImpl {

	int seq;
	double cash = 1000000;
	Hashtable<String, String> open = new Hashtable<String, String>();
	Hashtable<String, Integer> oi = new Hashtable<String, Integer>();
	Timer timer = new Timer(true);

	public void login(String accPass) {
		log("stub login");
	}

	public String toRSym(String sym) {
		return sym.toLowerCase();
	}

	public String toSym(String sym) {
		return sym.toUpperCase();
	}

	public synchronized byte[] order(byte[] csym, final int vol, final double pri, int type) {
		final String oid = "S" + ++seq;
		open.put(oid, new String(csym, 0, csym.length - 1));
		timer.schedule(new TimerTask() {
			public void run() {
				fill(oid, vol, pri);
			}
		}, 500);
		return oid.getBytes();
	}

	void fill(String oid, int vol, double pri) {
		synchronized (this) {
			String rsym = open.remove(oid);
			if (rsym == null)
				return;
			oi.put(rsym, oi.getOrDefault(rsym, 0) + vol);
			cash -= vol * pri;
		}
		Date now = new Date();
		long ts = now.getTime() - parseL(format(now) + " 00:00:00").getTime();
		try {
			while (eng_deal(oid.getBytes(), vol, pri, ts << 8) == 0x024C)
				Thread.sleep(50);
		} catch (InterruptedException e) {
			log(e);
		}
	}

	public synchronized int _cancel(byte[] oid) {
		return open.remove(new String(oid, 0, oid.length - 1)) == null ? 1 : 0;
	}

	public synchronized byte[] get_positions(char sep) {
		String s = "";
		for (String rsym : oi.keySet())
			s += rsym + sep + oi.get(rsym) + sep;
		return s.getBytes();
	}

	public synchronized double get_right() {
		return cash;
	}
}
