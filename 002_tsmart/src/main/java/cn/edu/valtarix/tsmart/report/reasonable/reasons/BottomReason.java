/*
 * A reason carrying no explanation; the private constructor leaves INSTANCE as the only object, so
 * callers can compare it by identity.
 */
package cn.edu.valtarix.tsmart.report.reasonable.reasons;

import cn.edu.valtarix.tsmart.report.reasonable.Reason;

/**
 * The reason that explains nothing; one shared instance.
 */
public class BottomReason implements Reason {

	private static final BottomReason INSTANCE = new BottomReason();

	private BottomReason() {
	}

	public static BottomReason getInstance() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return "bottom";
	}
}
