/*
 * Abstract base for native brokers. order converts the symbol with toRSym, calls the byte-level
 * order, and registers the result in omap under its id string. eng_deal receives a fill by id,
 * looks up the Order and builds the Deal on a new thread. omap_lock is set while an order is
 * between the native call and omap.put; during that window eng_deal returns 0x024C instead of 0.
 * Positions come from get_positions, with symbols mapped back by toSym, and are cached in
 * PositionCache.
 */
package jaldefen;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public abstract class BrokerImpl extends Util implements Broker {

	long bs;
	
	abstract public void login(String accPass);
	
	public abstract String toRSym(String sym);
	public abstract String toSym(String sym);
	public abstract byte[] order(byte[] csym, int vol, double pri, int type);
	public abstract int _cancel(byte[] oid);
	public abstract byte[] get_positions(char sep);
	public abstract double get_right();
	
	public int eng_deal(byte[] roid, int vol, double pri, long ts) {
		
		try {
			// Every path through the body returns, so the loop runs once.
			for (int j = 0; j < 3; j++) {
				log(16, "bs:" + bs);			
				log(16, "ts:" + ts);			
				// bs is today's midnight in epoch milliseconds. The Tick combines it with ts
				// shifted right by 8 bits to give the fill time.
				bs = parseL(String.format("%s 00:00:00", format(new Date()))).getTime();
				final Date date = new Tick(bs, ts >> 8, vol, pri).getDate();
				
				String jroid = new String(roid);
				log(16, "_oid: " + jroid.length() + "," + jroid + "|");
				// While an order is still in flight its id may not yet be in omap, so a nonzero
				// code is returned instead of silently dropping the fill.
				if (omap_lock) {
					log(16, "eng_deal: retry");
					return 0x024C;
				} else 
					log(16, "eng_deal omap_lock ok");
	
				final Order odr = omap.get(jroid);
				if (odr != null) {
					// The Deal is built on its own thread so the calling thread returns at once;
					// an unknown id is ignored.
					new Thread(new Runnable() {
						public void run() {
							try {
								final Deal deal = new Deal(odr, pri, date);
								log(16, "BACK eng_deal: %s, lat: %d", 
										deal.toString(), new Date().getTime() - date.getTime());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				return 0;
			}
		} catch (Exception e) {
			log(e);
		}
		return 0;
	}
	
	public boolean cancel(Order odr) {
		return cancel(odr.oid);
	}
	
	@Override
	public Order order(String sym, int vol, double pri, Date date,
			DealListener dl, int type, String tag) {
		String rsym = toRSym(sym);
		log(16, "%s(%s), %2d, %7.2f, %s, %s, %d", 
				sym, rsym, vol, pri, tag, formatL(date), type);
		// The flag is cleared after the put, and it is also cleared when roid is null and no order
		// is registered.
		omap_lock = true;
		Order odr = null;
		log(16, "sync order ==>");
		byte[] roid = order(toCStr(rsym), vol, pri, type);
		log(16, "sync order <==");
		if (roid != null) {
			odr = new Order(sym, vol, pri, date, type, tag, dl, roid);
			String jroid = new String(roid);
			omap.put(jroid, odr);
			
			log(16, "oid:" + jroid.length() + "," + jroid + "|");
		}
		omap_lock = false;
		return odr;
	}

	Hashtable<String, Order> omap = new Hashtable<String, Order>();
	volatile boolean omap_lock;
	
	@Override
	public boolean cancel(byte[] oid) {
		log(16, "sync cancel ==>");
		// The native cancel signals success with 0.
		boolean ret = _cancel(toCStr(new String(oid))) == 0;
		log(16, "sync cancel <==");
		return ret;
	}

	PositionCache position;
	
	long fetchTime;
	
	void fetch() {
		
		if (position == null || position.isExpired()) {
			byte[] rp = get_positions(Cfg.sep.charAt(0));
			String[] s = new String(rp).split(Cfg.sep);
			String norms = "";
			// Pairs are raw symbol and count. For example, s = [X, 2, Y, 5] gives toSym(X), 2,
			// toSym(Y), 5, each followed by Cfg.sep. A split with at most one element skips the
			// loop and caches an empty string.
			for (int i = 0; s.length > 1 && i < s.length; i += 2)
				norms += toSym(s[i]) + Cfg.sep + s[i + 1] + Cfg.sep;
			log(16, "fetch:" + norms);
			position = new PositionCache(norms);
		}
	}

	@Override
	public List<String> getPositions() {
		fetch();
		return position.getList();
	}
	
	@Override
	public int getOI(String sym) {
		fetch();
		return position.getOI(sym);
	}
	
	@Override
	public double getRight() {
		return get_right();
	}
	
	/** 单元模拟默认为 false */
	public boolean isSim() { return false; }
}
