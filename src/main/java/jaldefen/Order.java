/*
 * Holds an order as placed, with the listener for its fills and the broker's order id.
 */
package jaldefen;

import java.util.Date;

/** 单子 */
class Order extends Util {

	String sym;
	int vol;
	double pri;
	Date date;
	int type;
	String tag;
	DealListener dl;
	byte[] oid;

	Order(String sym, int vol, double pri, Date date, int type, String tag, DealListener dl, byte[] oid) {
		this.sym = sym;
		this.vol = vol;
		this.pri = pri;
		this.date = date;
		this.type = type;
		this.tag = tag;
		this.dl = dl;
		this.oid = oid;
	}

	/** 传输格式：sym,vol,pri,date,type,tag */
	public String toString() {
		// dl and oid are left out; e.g. IF2612, 3, 4000.5, type 0, tag t1 gives
		// IF2612,3,4000.5,<time>,0,t1.
		return sym + Cfg.sep + vol + Cfg.sep + pri + Cfg.sep + formatL(date) + Cfg.sep + type + Cfg.sep + tag;
	}
}
