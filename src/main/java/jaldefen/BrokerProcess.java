/*
 * Launches one broker JVM per client key. A previous process under the same md5 is destroyed. The
 * jar and the md5 path are checked, then java -jar starts. The child's stdin gets jni, lbroker and
 * cap commands, and its stdout is read for "listen" lines to find a bound port. Finally stdout and
 * stderr are appended to a file named md5. Ports run upward from portBroker and wrap back once
 * they reach portBroker + MAX.
 */
package jaldefen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 *  lanuch a JAVA process for broker
 */
public class BrokerProcess extends Util {

	/**
	 * Each instance copies one child stream to the log file on its own thread.
	 */
	class ProcessStream extends Thread {
		
		InputStream in;
		OutputStream out;
		
		ProcessStream(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}
		
		public void run() {
			try {
				Util.copy(in, out);
			} catch (Exception e) {
				log(e);
			}
		}
	}
	
	static final int portBroker = 30000;
	static final int MAX = 10000;	
	
	int port = 0;
	Hashtable<String, Process> procs = new Hashtable<String, Process>();
	
	int newBroker(String md5, String passwd) throws Exception {
		String jar = System.getenv("JALDEFEN_jar");
		if (port == 0)
			port = portBroker;
		
		/** kill old broker */
		Process p;
		if ((p = procs.get(md5)) != null) {
			p.destroy();
			log("kill broker%s", md5);
		}

		if (!new File(jar).exists())
			throw new Exception("no such " + jar);
		// The md5 path must sit directly in the working directory, so the log file lands there.
		if (!new File("").getCanonicalFile().equals(new File(md5).getCanonicalFile().getParentFile()))
			throw new Exception("not in the working folder: " + md5);
		
		/** java -jar ${JALDEFEN_jar} */
		String cmd = System.getenv("JAVA_HOME") + 
			File.separator + "bin" + File.separator + "java" + 
			" -jar " + jar;
		
		// If no attempt reports "ok", the port value from before the attempts is returned.
		int ret = port;
		try {
			if (port >= portBroker + MAX)
				port = portBroker;
			
			log("new-broker %s: %s", md5, cmd);
			p = Runtime.getRuntime().exec(cmd);
			
			BufferedReader pin = new BufferedReader(new InputStreamReader(p.getInputStream()));
			PrintWriter pout = new PrintWriter(p.getOutputStream());
			
			// Up to ten ports are tried. Each attempt reads lines until one contains "listen",
			// which CloudServer prints as "listen:<port> ok" or "fail". On "ok" the loop breaks
			// before port++, so port stays at the bound value.
			for (int i = 0; i < 10; i++, port++) {
				
				/** present */
				println(16, "## jni");
				pout.println("jni");
	
				/** life-channel */
				println(16, "## lbroker " + port);
				pout.println("lbroker " + port + " " + passwd);
				pout.flush();
	
				String r = "";
				do {
					r = pin.readLine();
					println(16, "-- " + r);
				} while (!r.contains("listen"));
	
				if (r.contains("ok")) {
					ret = port;
					break;
				}
			}
			// "cap" is always sent; the child then waits for its login command before performing a
			// delayed login.
			println(16, "## cap");
			pout.println("cap");
			pout.flush();
		} catch (Exception e) {
			log(e);
		}

		log("file:" + md5);
		FileOutputStream out = new FileOutputStream(md5, true);
		new ProcessStream(p.getInputStream(), out).start();
		new ProcessStream(p.getErrorStream(), out).start();

		if (p != null) {
			procs.put(md5, p);
		}
		return ret;
	}

	public static void main(String[] args) {
		try {
			new BrokerProcess().newBroker("md5", "123");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
