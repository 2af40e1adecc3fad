/*
 * Callbacks for a trading day's open, with its date, and its close.
 */
package jaldefen;

import java.util.Date;

/** 行情：开盘、收盘 */
public interface QuoteListener {

	void dayOpen(Date date);

	void dayClose();
}
