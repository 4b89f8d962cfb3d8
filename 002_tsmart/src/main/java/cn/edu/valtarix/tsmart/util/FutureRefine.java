package cn.edu.valtarix.tsmart.util;

public class FutureRefine {

	/**
	 * Use during debugging to print the current stack trace with the given message
	 */
	public static void log(String msg) {
		try {
			// The exception is printed to standard error and never propagates.
			throw new RuntimeException(msg);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
