/*
 * Client of the broker factory. The constructor connects to the factory's fixed port, passes the
 * hello/auth handshake and keeps the trailing URL tokens as accPass. newBroker then asks for a new
 * broker and stores the returned host and port for BrokerCloud to connect to.
 */
package jaldefen;

import java.util.StringTokenizer;
import java.util.Timer;

/**
 * 远程券商工厂
 */
public class BrokerCloudFactory extends Cloud {
	
	static final int portBrokerFactory = 5689;
	
	long latest;
	
	/** 
	 * 新建立一个 Broker
	 * @throws Exception 
	 **/
	void newBroker() throws Exception {
		String brokerURL = handShake("new-broker", accPass);
		log("brokerURL:" + brokerURL);
		String[] tmp = brokerURL.split(":");
		brokerIP = tmp[0];
		brokerPort = Integer.parseInt(tmp[1]);
	}
	
	String brokerIP;
	int brokerPort;
	BrokerCloud broker;
	String accPass;
	
	/**
	 * url is ip, port, email, passwd, then account tokens. login(ip) always dials
	 * portBrokerFactory, and the parsed port is only stored. A failed auth throws before accPass
	 * or broker is set.
	 */
	BrokerCloudFactory(String url, BrokerCloud cloudBroker) 
			throws Exception {
		StringTokenizer st = new StringTokenizer(url, Cfg.sep);
		ip = st.nextToken();
		port = Integer.parseInt(st.nextToken());
		email = st.nextToken();
		passwd = st.nextToken();
		login(ip);
		
		String seed = handShake("hello", md5(email));
		String res = handShake("auth", sha1(seed + passwd));
		if (!res.equals("t"))
			throw new RuntimeException("");

		accPass = "";
		while (st.hasMoreTokens()) {
			accPass += st.nextToken() + Cfg.sep;
		}

		broker = cloudBroker;
	}

	String email;
	String passwd;
	
	String getBrokerIP() { return brokerIP; }
	int getBrokerPort() { return brokerPort; }

	String getAcc() { return email; }
	String getPasswd() { return passwd; }
	  
	@Override
	public void login(String ip) throws Exception { login(ip, BrokerCloudFactory.portBrokerFactory); }

	Timer timer;
}
