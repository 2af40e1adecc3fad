/*
 * Client side of a request-reply link: login opens the socket and starts a daemon reader thread;
 * each handShake sends under a new id and blocks until cloudIn files the answer under that id.
 */
package jaldefen;

import java.net.Socket;
import java.util.Hashtable;

/** 客户端：连上 CloudServer，按 id 等待应答；"-" 留给服务端推送 */
public abstract class Cloud extends CloudSession {

	String ip;
	int port;
	String accPass;

	/**
	 * Ids run 1, 2, 3 and are drawn under the object lock, so concurrent calls never share one.
	 */
	int seq;
	Hashtable<String, String> answers = new Hashtable<String, String>();

	public abstract void login(String accPass) throws Exception;

	void login(String ip, int port) throws Exception {
		this.ip = ip;
		this.port = port;
		final Socket s = new Socket(ip, port);
		out = s.getOutputStream();
		Thread t = new Thread() {
			public void run() {
				service(s);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	void doOps(byte[] data) throws Exception {
		cloudIn(data);
	}

	/** id,answer 交给等待该 id 的调用 */
	synchronized void cloudIn(byte[] data) throws Exception {
		String s = new String(data);
		int i = s.indexOf(Cfg.sep);
		// Splits at the first separator, so "3,ok,1" stores answer "ok,1" under id 3; data with no
		// separator throws.
		answers.put(s.substring(0, i), s.substring(i + 1));
		notifyAll();
	}

	synchronized String _handShake(String msg) throws Exception {
		String id = "" + ++seq;
		send(id, msg);
		// wait releases the lock so the reader thread can enter cloudIn; the loop re-checks
		// because notifyAll wakes every waiter, whatever id it waits for.
		while (!answers.containsKey(id))
			wait();
		return answers.remove(id);
	}

	String handShake(String tag, String arg) throws Exception {
		return _handShake(tag + Cfg.sep + arg);
	}

	String handShakeSec(String tag) {
		return handShakeSec(tag, "");
	}

	/** 加密发送；服务端的 err 应答是明文 */
	String handShakeSec(String tag, String arg) {
		try {
			String r = _handShake("enc" + Cfg.sep + sec.en(tag + Cfg.sep + arg));
			return r.startsWith("err") ? r : sec.de(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
