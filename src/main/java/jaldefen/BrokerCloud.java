/*
 * Client-side Broker that forwards every call to a remote broker server over a Cloud connection.
 * login either connects straight to a broker or first asks a BrokerCloudFactory for a new broker's
 * host and port. It then runs a hello/auth handshake and an encrypted login. Orders, cancels,
 * positions and rights go out as encrypted request/reply exchanges. Pushed messages whose id is
 * "-" carry encrypted fills, which cloudIn matches to orders in omap by order id. login must
 * succeed before any other call, since it opens the connection and builds sec.
 */
package jaldefen;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/** 远程的Broker */
public class BrokerCloud extends Cloud implements Broker {

	final String factoryPrefix = "factory,";
	
	BrokerCloud() {}
	
	/**
	 * A first token of "-" marks a pushed message. The second token is skipped and the third is
	 * the tag. For "enc" the fourth token is ciphertext that decodes to tag, order id, price and
	 * epoch milliseconds, which is the layout BrokerCloudServer.deal sends. All other messages go
	 * to Cloud's handler.
	 */
	void cloudIn(byte[] data) throws Exception {
		dbg("in:" + new String(data));
		StringTokenizer sk = new StringTokenizer(new String(data), Cfg.sep);
		String id = sk.nextToken();
		if (id.equals("-")) {
			sk.nextToken();
			String tag = sk.nextToken();
			if (tag.startsWith("enc")) {
				String s = sec.de(sk.nextToken());
				dbg("enc:" + s);
				sk = new StringTokenizer(s, Cfg.sep);
				tag = sk.nextToken();
				String oid = sk.nextToken();
				double pri = new Double(sk.nextToken());
				Date date = new Date(new Long(sk.nextToken()));
				Order odr = omap.get(oid);
				new Deal(odr, pri, date);
			}
		} else
			super.cloudIn(data);
	}
	
	@Override
	public void login(String accPassIn) throws Exception {

		// accPass keeps the raw login string, so kill can later check for the factory prefix.
		if (accPass == null || !accPass.equals(accPassIn))
			accPass = accPassIn;
		
		String subAccPass;
		// A "factory," prefix means the rest is the factory URL: ip, port, email, passwd, then the
		// broker account tokens.
		if (accPassIn.startsWith(factoryPrefix)) {

			/** 工厂 */
			accPassIn = accPassIn.substring(factoryPrefix.length());
			// The factory is created on the first factory login and reused afterwards; later
			// logins only request a new broker from it.
			if (process == null)
				process = new BrokerCloudFactory(accPassIn, this);
			
			/** 第一次连接工厂 */
			process.newBroker();
			
			/** 尝试连接新的 broker */
			super.login(process.getBrokerIP(), process.getBrokerPort());
			
			// The broker handshake uses the credentials the factory parsed from its URL, and the
			// sub-login uses the factory's trailing account tokens.
			email = process.getAcc();
			passwd = process.getPasswd();
			subAccPass = process.accPass;
		} else {

			/** 连接 broker */
			StringTokenizer st = new StringTokenizer(accPassIn, Cfg.sep);
			// Direct form: ip, port, email, passwd, then the remaining tokens, each followed by
			// Cfg.sep, which become the sub-login payload.
			super.login(st.nextToken(), Integer.parseInt(st.nextToken()));
			email = st.nextToken();
			passwd = st.nextToken();
			subAccPass = "";
			while (st.hasMoreTokens()) {
				subAccPass += st.nextToken() + Cfg.sep;
			}
		}
		// sec is keyed by passwd and must exist before handShakeSec. The hello exchange sends
		// md5(email) and gets back a seed, and auth sends sha1(seed + passwd) and expects "t".
		initSec(passwd);
		String seed = _handShake("hello" + Cfg.sep + md5(email));
		String res = _handShake("auth" + Cfg.sep + sha1(seed + passwd));
		if (!res.equals("t"))
			throw new RuntimeException("can not connect broker");

		log("login");
		// BrokerCloudServer reads the first token of this payload as a Broker class name and the
		// rest as that broker's login string.
		res = handShakeSec("login", subAccPass);
		if (!res.equals("t"))
			throw new RuntimeException("can not connect broker");
		else
			log("login ok");
	}
	
	@Override
	public Order order(String sym, int vol, double pri, Date date,
			DealListener dl, int type, String tag) {
		// The order starts with an empty id. The server replies with the broker's order id, or
		// with text starting "err", in which case null is returned.
		Order odr = new Order(sym, vol, pri, date, type, tag, dl, "".getBytes());
		String joid = handShakeSec("odr", odr.toString());
		if (joid.startsWith("err")) {
			log(joid);
			return null;
		}
		// Registering under the server's id lets cloudIn find this order when a fill arrives.
		omap.put(joid, odr);
		odr.oid = joid.getBytes();
		return odr;
	}

	@Override
	public boolean cancel(byte[] oid) {
		String r = handShakeSec("cancel", new String(oid));
		if (r.equals("t"))
			return true;
		else {
			log(r);
			return false;
		}
	}

	/**
	 * kill remote broker
	 */
	public void kill() throws Exception {

		// Only a broker obtained through a factory may be killed; the server exits after replying.
		if (!accPass.startsWith(factoryPrefix))
			throw new Exception("BrokerClound is not by a factory");

		String okres = handShakeSec("kill");
		log(okres);
	}

	PositionCache position;
	/**
	 * One "positions" request refills the cache only when it is absent or PositionCache reports it
	 * expired. The reply is symbol and open-interest pairs, each followed by Cfg.sep.
	 */
	void fetch() {
		if (position == null || position.isExpired()) {
			String r = handShakeSec("positions", "");
			position = new PositionCache(r);
		}
	}

	@Override public List<String> getPositions() {
		fetch();
		return position.getList();
	}

	@Override public int getOI(String sym) {
		fetch();
		return position.getOI(sym);
	}
	
	@Override
	public double getRight() {
		String r = handShakeSec("right", "");
		return new Double(r);
	}
	
	BrokerCloudFactory process;
	
	/** 单子信息 */
	Hashtable<String, Order> omap = new Hashtable<String, Order>();

	
	/** 权限信息 */
	String email;
	String passwd;
	
	public boolean isSim() { return false; }

	/** 例子：BrokerCloud <ip,port,email,passwd,broker,acc,pass> <sym> <vol> <pri> */
	public static void main(String[] args) throws Exception {
		BrokerCloud broker = new BrokerCloud();
		broker.login(args[0]);
		// done.wait releases the monitor, so the listener's synchronized block can enter and wake
		// main after the first fill.
		final Object done = new Object();
		synchronized (done) {
			broker.order(args[1], Integer.parseInt(args[2]), new Double(args[3]), new Date(), new DealListener() {
				public void deal(Deal deal) {
					log("deal: %s", deal);
					synchronized (done) {
						done.notify();
					}
				}
			}, 0, "example");
			done.wait();
		}
		for (String sym : broker.getPositions())
			log("position: %s %d", sym, broker.getOI(sym));
		log("right: %.2f", broker.getRight());
	}
}
