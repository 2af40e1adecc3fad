/*
 * Declares what an account offers: login, placing and cancelling orders, and reading positions,
 * open interest per symbol and right.
 */
package jaldefen;

import java.util.Date;
import java.util.List;

/** 券商 */
interface Broker {

	void login(String accPass) throws Exception;

	Order order(String sym, int vol, double pri, Date date, DealListener dl, int type, String tag);

	boolean cancel(byte[] oid);

	List<String> getPositions();

	int getOI(String sym);

	double getRight();
}
