/*
 * Parses the XML file named by the first argument as a Report, discarding the result.
 */
package test;

import cn.edu.valtarix.tsmart.tool.bd.report.util.ResultUtil;

public class TestRead {
	public static void main(String args[]) throws Exception {
		ResultUtil.readFromFile(args[0]);
	}
}
