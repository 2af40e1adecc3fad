/*
 * Schedules one-shot day-open and day-close calls for today at the given times. At the open time
 * every listener bound to any symbol gets dayOpen, and at the close time each gets dayClose.
 * Listeners are grouped by symbol through bind.
 */
package jaldefen;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class QuoteTXHelper extends Util {

	private class TaskOpen extends TimerTask {
		public void run() {
			for (String key : listeners.keySet()) {
				LinkedList<QuoteListener> ll = listeners.get(key);
				for (QuoteListener l : ll) {
					l.dayOpen(new Date());
				}
			}
		}
	}

	private class TaskClose extends TimerTask {
		public void run() {
			for (String key : listeners.keySet()) {
				LinkedList<QuoteListener> ll = listeners.get(key);
				for (QuoteListener l : ll)
					l.dayClose();
			}
		}
	}

	Hashtable<String, LinkedList<QuoteListener>> listeners = new Hashtable<String, LinkedList<QuoteListener>>();

	public QuoteTXHelper(String openTick, String closeTick) {
		Date now = new Date();

		// openTick is appended to today's date. A time already passed gives a delta of zero or
		// less and no task; for example, an open at 09:00 with now at 10:00 is skipped. Each task
		// runs on its own Timer thread.
		Date open = parseL(format(now) + " " + openTick);
		long delta = open.getTime() - now.getTime();
		if (delta > 0) {
			new Timer().schedule(new TaskOpen(), delta);
		} else {
			log(16, "ignore open");
		}

		Date close = parseL(format(now) + " " + closeTick);
		delta = close.getTime() - now.getTime();
		if (delta > 0) {
			new Timer().schedule(new TaskClose(), delta);
		} else
			log(16, "ignore close");
	}

	/**
	 * The list for a symbol is created on first bind; binding the same listener twice makes it get
	 * each call twice.
	 */
	public void bind(String sym, QuoteListener l) {
		LinkedList<QuoteListener> ll = listeners.get(sym);
		if (ll == null) {
			ll = new LinkedList<QuoteListener>();
			listeners.put(sym, ll);
		}
		ll.add(l);
	}
}
