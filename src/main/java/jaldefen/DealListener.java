/*
 * Receives each fill as its Deal is constructed.
 */
package jaldefen;

/** 成交回报 */
interface DealListener {

	void deal(Deal deal);
}
