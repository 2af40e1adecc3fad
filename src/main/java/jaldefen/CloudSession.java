/*
 * Frames each message as a 2-byte big-endian length followed by the bytes. Payloads are
 * Cfg.sep-separated tokens: the id first, then the tag. service reads frames on the accepted
 * socket and passes each to _doOps. _doOps answers echo with the current time and then always
 * hands the data to the subclass's doOps. send writes frames, and sendSec encrypts the payload
 * with the Sec that initSec builds; initSec must run before any sendSec.
 */
package jaldefen;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Cloud session
 */
public abstract class CloudSession extends Util {

	OutputStream out;
	InetSocketAddress inaddr;
	
	abstract void doOps(byte[] data) throws Exception;
	
	void _doOps(byte[] data) throws Exception {

		dbg("doOps:" + new String(data));

		StringTokenizer sk = new StringTokenizer(new String(data), Cfg.sep);
		String id = sk.nextToken();
		// The echo reply is sent before doOps, and doOps still receives the same message.
		String tag = sk.nextToken();
		if (tag.equals("echo")) {
			String res = "" + new Date().getTime();
			send(id, res);
			dbg("echo: %s", res);
		}
		
		/** call from back-ground */
		doOps(data);
	}	
	
	public void service(Socket s) {
		try {
			inaddr = (InetSocketAddress)s.getRemoteSocketAddress();
			log("connected:" + inaddr.toString());
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			while (true) {
				byte[] lb = new byte[2];

				int r = -1;

				if ((r = in.read()) < 0)
					break;

				lb[0] = (byte) r;

				r = in.read();
				lb[1] = (byte) r;

				// For example, bytes 0x01 0x2C give len = 300; the largest frame is 65535 bytes.
				int len = ((lb[0] & 0xff) << 8) | (lb[1] & 0xff);
				byte[] data = new byte[len];

				in.readFully(data);

				dbg("in:len=" + len);
				dbg("in:" + new String(data));
				
				// A failing message is logged and the read loop goes on with the next frame.
				try {
					_doOps(data);
				} catch (Exception e) {
					log(e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Sec sec;
	void initSec(String key) throws Exception {
		dbg("initSec");
		sec = new Sec(key);
	}
	
	void sendSec(String id, String s) throws Exception {
		send(id, sec.en(s));
	}
	
	void send(String id, String s) throws Exception {
		send((id + Cfg.sep + s).getBytes());
	}
	
	/**
	 * Synchronized so that header and body from concurrent senders, such as a fill thread and a
	 * request handler, never interleave. The header holds the low 16 bits of the length.
	 */
	synchronized void send(byte[] msg) throws Exception {
		long len = msg.length;
		byte[] lh = new byte[2];
		lh[0] = (byte) ((len >> 8) & 0xff);
		lh[1] = (byte) (len & 0xff);
		dbg("out:" + new String(msg));
		out.write(lh);
		out.write(msg);
	}
}
