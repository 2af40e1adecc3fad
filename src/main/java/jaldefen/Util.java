/*
 * Static helpers: console logging, local-time date text, C strings, stream copy and hex digests.
 */
package jaldefen;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;

/** 公用：日志、日期、摘要 */
public class Util {

	static void log(String fmt, Object... args) {
		log(0, fmt, args);
	}

	static void log(int level, String fmt, Object... args) {
		// Without args the text is printed as is, so a lone message containing % never reaches
		// String.format.
		println(level, args.length == 0 ? fmt : String.format(fmt, args));
	}

	static void log(Throwable e) {
		e.printStackTrace(System.out);
	}

	static void dbg(String fmt, Object... args) {
		log(1, fmt, args);
	}

	static void println(int level, String s) {
		// Every level prints alike to standard output.
		System.out.println(s);
	}

	static Date parseL(String s) {
		try {
			// A new formatter per call, since SimpleDateFormat is not thread-safe; unparsable text
			// is rethrown unchecked.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	static String formatL(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** 以 0 结尾的 C 串，给本地引擎 */
	static byte[] toCStr(String s) {
		byte[] b = s.getBytes();
		// Default charset, plus one zero byte: "ab" becomes 61 62 00.
		return Arrays.copyOf(b, b.length + 1);
	}

	static void copy(InputStream in, OutputStream out) throws Exception {
		in.transferTo(out);
	}

	static String md5(String s) throws Exception {
		// Lowercase hex: 32 characters for MD5, 40 for SHA-1, over default-charset bytes.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
	}

	static String sha1(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes()));
	}
}
