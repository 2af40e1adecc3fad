/*
 * Opens the listening socket in the constructor and logs "listen:<port> ok" or "fail", which
 * BrokerProcess watches for. run accepts one connection and serves it through service until it
 * ends.
 */
package jaldefen;

import java.net.ServerSocket;

/**
 * Cloud Server
 */
public abstract class CloudServer extends CloudSession implements Runnable {

	CloudServer(int port) throws Exception {
		try {
			ss = new ServerSocket(port);
			log(16, "listen:" + port + " ok");
		} catch (Exception e) {
			log(16, "listen:" + port + " fail");
			throw e;
		}
	}

	/**
	 * @see jaldefen.CloudSession#service(java.net.Socket)
	 */
	public void run() {
		try {
			service(ss.accept());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ServerSocket ss;
}
