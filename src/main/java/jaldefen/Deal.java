/*
 * Records a fill of an order; the constructor itself hands the new deal to the order's listener.
 */
package jaldefen;

import java.util.Date;

/** 成交：建立即回报给单子的 DealListener */
class Deal extends Util {

	Order odr;
	double pri;
	Date date;

	Deal(Order odr, double pri, Date date) {
		this.odr = odr;
		this.pri = pri;
		this.date = date;
		odr.dl.deal(this);
	}

	public String toString() {
		return odr + " @ " + pri + " " + formatL(date);
	}
}
