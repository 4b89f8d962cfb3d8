/*
 * Loads a Report from an XML file and saves one back, each call building its own Simple XML
 * Persister; any read, mapping or I/O failure propagates to the caller as an exception.
 */
package cn.edu.valtarix.tsmart.tool.bd.report.util;

import cn.edu.valtarix.tsmart.tool.bd.report.Report;

import java.io.File;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ResultUtil {
	public static Report readFromFile(String filename) throws Exception {
		File source = new File(filename);
		Serializer serializer = new Persister();
		return serializer.read(Report.class, source);
	}
	
	public static void writeToFile(Report result, String filename) throws Exception {
		File out = new File(filename);
		Serializer serializer = new Persister();
		serializer.write(result, out);
	}
}
