/*
 * Parses symbol and count pairs into an ordered symbol list and a count table, stamped at creation
 * for the one-second expiry test.
 */
package jaldefen;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/** 持仓缓存：sym,oi,sym,oi, 一秒后过期 */
class PositionCache {

	long time = System.currentTimeMillis();
	List<String> list = new LinkedList<String>();
	Hashtable<String, Integer> oi = new Hashtable<String, Integer>();

	PositionCache(String s) {
		StringTokenizer st = new StringTokenizer(s, Cfg.sep);
		while (st.hasMoreTokens()) {
			String sym = st.nextToken();
			list.add(sym);
			// An empty string gives an empty cache; a symbol without a count throws.
			oi.put(sym, Integer.parseInt(st.nextToken()));
		}
	}

	List<String> getList() {
		return list;
	}

	int getOI(String sym) {
		return oi.getOrDefault(sym, 0);
	}

	boolean isExpired() {
		return System.currentTimeMillis() - time > 1000;
	}
}
