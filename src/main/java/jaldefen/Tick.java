/*
 * Builds a tick's time as the day-start millisecond value plus its millisecond offset.
 */
package jaldefen;

import java.util.Date;

/** 逐笔：日始加上毫秒 */
class Tick {

	Date date;

	Tick(long dayStart, long t, int vol, double pri) {
		date = new Date(dayStart + t);
	}

	Date getDate() {
		return date;
	}
}
