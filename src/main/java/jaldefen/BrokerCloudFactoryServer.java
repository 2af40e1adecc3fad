/*
 * Factory server that serves one client connection at a time. hello answers with a fresh random
 * seed and records the client's md5 token. auth compares the client's hash with sha1(seed +
 * passwd). new-broker is acted on only after a successful auth; it spawns a broker process through
 * BrokerProcess and replies with a loopback host and the chosen port.
 */
package jaldefen;

import java.security.SecureRandom;
import java.util.StringTokenizer;

/**
 * 云券商工厂
 */
public class BrokerCloudFactoryServer extends CloudServer {

	BrokerCloudFactoryServer(int port, String passwdIn) throws Exception {
		super(port);
		passwd = passwdIn;
		processFactory = new BrokerProcess();
	}
	
	BrokerProcess processFactory;
	String passwd;
	
	String md5;
	long seed;
	boolean auth;
	
	@Override
	void doOps(byte[] data) throws Exception {
		StringTokenizer sk = new StringTokenizer(new String(data), Cfg.sep);
		String id = sk.nextToken();
		String tag = sk.nextToken();
		dbg("id=" + id);
		dbg("tag=" + tag);
		if (tag.startsWith("hello")) {
			seed = Math.abs(new SecureRandom().nextInt());
			md5 = sk.nextToken();
			dbg("hello: %s", "" + seed);
			send(id, "" + seed);
		} else if (tag.startsWith("auth")) {
			auth = sk.nextToken().equals(sha1(seed + passwd));
			send(id, auth ? "t" : "f");
		} else if (tag.startsWith("new-broker") && auth) {
			
			// The md5 token identifies the client's broker process: an older one under the same
			// token is destroyed, and the token also names its log file.
			int port = processFactory.newBroker(md5, passwd);
			send(id, "127.0.0.1" + ":" + port);
		}
	}

	/** 工厂：BrokerCloudFactoryServer <passwd>，依次服务每个客户 */
	public static void main(String[] args) throws Exception {
		BrokerCloudFactoryServer server = new BrokerCloudFactoryServer(BrokerCloudFactory.portBrokerFactory, args[0]);
		// auth and seed are reset before each connection. run accepts one client and returns when
		// that session ends, and the loop then waits for the next client.
		while (true) {
			server.auth = false;
			server.seed = 0;
			server.run();
		}
	}
}
