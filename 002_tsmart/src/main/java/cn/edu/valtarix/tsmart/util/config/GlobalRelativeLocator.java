/*
 * Holds one shared locator. root replaces it with one based on the given directory; otherwise
 * getInstance creates one lazily from the working directory.
 */
package cn.edu.valtarix.tsmart.util.config;

public class GlobalRelativeLocator {
	private static RelativeLocator instance = null;

	public static RelativeLocator root(String path) {
		instance = new RelativeLocator(path);
		return instance;
	}

	public static RelativeLocator getInstance() {
		if (instance == null) {
			instance = new RelativeLocator(guessDefaultPath());
		}
		return instance;
	}

	private static String guessDefaultPath() {
		return System.getProperty("user.dir");
	}

	public static void main(String[] args) {
		GlobalRelativeLocator.guessDefaultPath();
	}
}
