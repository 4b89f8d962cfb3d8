/*
 * Reads ./data/test/in.xml into a Report, prints it, then writes it to ./data/test/out.xml with
 * the same Persister, round-tripping the XML mapping; paths resolve against the working directory.
 */
package test;

import cn.edu.valtarix.tsmart.tool.bd.report.Report;

import java.io.File;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Main {
	public static void main(String[] args) throws Exception {
		Serializer serializer = new Persister();
		File source = new File("./data/test/in.xml");
		Report report = serializer.read(Report.class, source);
		System.out.println(report);
		File out = new File("./data/test/out.xml");
		serializer.write(report, out);
	}
}
