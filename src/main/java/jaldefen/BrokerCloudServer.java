/*
 * Broker server that runs inside a child JVM. main takes commands from stdin, written by
 * BrokerProcess. "lbroker <port> <passwd>" starts the server on its own thread, and "cap" waits
 * for the login handler and then logs in on the main thread. doOps answers hello, replies to auth
 * only from loopback peers, and dispatches the encrypted login, odr, cancel, positions, right and
 * kill commands to a Broker created by class name. The server is also that broker's DealListener
 * and pushes each fill back encrypted.
 */
package jaldefen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * 云券商 Server
 */
public class BrokerCloudServer extends CloudServer implements DealListener {

	BrokerCloudServer(int port, String passwd, Object lockIn) throws Exception {
		super(port);
		initSec(passwd);
		lock = lockIn;
	}

	long seed;
	boolean auth;
	Object lock;
	
	@Override
	void doOps(byte[] data) throws Exception {

		dbg("doOps:" + new String(data));

		StringTokenizer sk = new StringTokenizer(new String(data), Cfg.sep);
		String id = sk.nextToken();
		String tag = sk.nextToken();

		if (tag.startsWith("hello")) {
			
			/** hello <md5(email)> */
			String md5 = sk.nextToken();
			// This seed is only echoed back; the auth branch does not check it.
			long seed = Math.abs(new Random(new Date().getTime()).nextInt());
			send(id, "" + seed);
			log("hello: %s", md5);
		} else if (tag.startsWith("auth")) {
			// Only when the peer's address text contains a loopback name is "t" sent; otherwise no
			// reply is sent at all.
			String s = inaddr.toString();
			if (s.contains("127.0.0.1") || s.contains("localhost"))
				send(id, "t");
		} else if (tag.startsWith("enc")) {
		
			try {
				String s = sec.de(sk.nextToken());	dbg("enc:" + s);
				sk = new StringTokenizer(s, Cfg.sep);
				tag = sk.nextToken();
				if (tag.equals("login")) {
					// The class is loaded and instantiated reflectively, so it must have a public
					// no-argument constructor and implement Broker.
					String brokerClass = sk.nextToken();
					accPass = "";
					while (sk.hasMoreTokens()) {
						accPass += sk.nextToken() + Cfg.sep;
					}
					log("login: %s", brokerClass);
					broker = (Broker) Class.forName(brokerClass).newInstance();

					/** Cap 类延迟登录：通知等待方 */
					if (brokerClass.endsWith("Cap")) {
						log("late-login notify");
						synchronized (lock) {
							lock.notify();
						}
						
						/** 等待启动 */
						Thread.sleep(8000);
					} else
						broker.login(accPass);
					
					sendSec(id, "t");
				} else if (tag.equals("odr")) {
					String sym = sk.nextToken();
					int vol = Integer.parseInt(sk.nextToken());
					double pri = new Double(sk.nextToken());
					Date date = parseL(sk.nextToken());
					int type = Integer.parseInt(sk.nextToken());
					String otag = sk.nextToken();
					// The order passes this server as the listener, so fills reach deal(). The
					// reply is the broker's order id.
					Order odr = broker.order(sym, vol, pri, date, this, type, otag);
					sendSec(id, new String(odr.oid));
				} else if (tag.equals("cancel")) {
					String roid = sk.nextToken();
					boolean ok = broker.cancel(roid.getBytes());
					sendSec(id, ok ? "t" : "f");
				} else if (tag.equals("positions")) {
					List<String> p = broker.getPositions();
					String ps = "";
					for (String sym : p)
						ps += sym + Cfg.sep + broker.getOI(sym) + Cfg.sep;
					sendSec(id, ps);
				} else if (tag.equals("right")) {
					double right = broker.getRight();
					sendSec(id, "" + right);
				} else if (tag.equals("kill")) {
					sendSec(id, "ok");
					// The process exits right after "ok" is sent.
					System.exit(1);
				}
			} catch (Exception ee) {
				log(ee);
				send(id, "err:" + ee.toString());
			}
		}
	}

	Broker broker;
	String accPass;

	/**
	 * out stays null until a client has connected. The id "-"+sep+"deal"+sep+"enc" and the
	 * encrypted body "deal", oid, price with two decimals and epoch milliseconds are what
	 * BrokerCloud.cloudIn parses.
	 */
	public void deal(Deal deal) {
		if (out != null)
			try {
				String msg = String.format("%s%s%.2f%s%d%s", 
					new String(deal.odr.oid), Cfg.sep, deal.pri, Cfg.sep, deal.date.getTime(), Cfg.sep);
				sendSec("-" + Cfg.sep + "deal" + Cfg.sep + "enc", "deal" + Cfg.sep + msg);
			} catch (Exception e) {
				log(e);
			}
	}

	/**
	 * broker 进程：从标准输入读 BrokerProcess 的命令
	 * jni; lbroker <port> <passwd>; cap
	 */
	public static void main(String[] args) throws Exception {
		Object lock = new Object();
		BrokerCloudServer server = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			StringTokenizer st = new StringTokenizer(line);
			if (line.startsWith("lbroker")) {
				st.nextToken();
				try {
					server = new BrokerCloudServer(Integer.parseInt(st.nextToken()), st.nextToken(), lock);
					new Thread(server).start();
				} catch (Exception e) {
					log(e);
				}
			} else if (line.startsWith("cap")) {

				/** Cap 类延迟登录 */
				synchronized (lock) {
					// Blocks until the login handler notifies, so that server.broker and accPass
					// are set.
					lock.wait();
				}
				server.broker.login(server.accPass);
			}
		}
	}
}
