/*
 * Reads a preprocessed C file and records which original file and line each input line came from.
 * Line directives of the form "#line N file" or "# N file" split the input into ranges. Each range
 * is stored in the mapping with a constant offset from input line to original line. Call append
 * for each file, then read the combined result with getMapping.
 */
package cn.edu.valtarix.tsmart.util.c;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public class LineDirectiveResolver {
	private final CSourceOriginMapping mapping = new CSourceOriginMapping();

	/**
	 * Appends all line bindings of <code>fileName</code> to <code>mapping</code>.
	 * @param fileName
	 * @throws IOException
	 */
	public void append(String fileName) throws IOException {
		// Both counters are 1-based and advance together, so their difference stays constant
		// within a range.
		int input_line = 1;
	  int orig_line = 1;
    int orig_range_start = orig_line;
    // Until a directive names another file, lines map to the input file itself.
    String orig_file = fileName;
		for (String line : Files.readLines(new File(fileName), Charset.defaultCharset())) {
      if (line.startsWith("#")) {
        List<String> parts = tokenize(line.substring(1));
        // A null directive ("#" alone) has no parts.
        String firstPart = parts.isEmpty() ? "" : parts.get(0).trim();

        int lineno_idx = -1;
        if (parts.size() > 1 && firstPart.equals("line") && parts.get(1).matches("[0-9]+")) {
          lineno_idx = 1;
        } else if (firstPart.matches("[0-9]+")) {
          lineno_idx = 0;
        }
        // Closes the range that ends at this directive with the current delta, then starts a new
        // range. Example: a directive on input line 10 naming line 3 (the line after it) gives
        // the new range a delta of (3 - 1) - 10 = -8.
        if (lineno_idx >= 0) {
          mapping.mapInputLineRangeToDelta(fileName, orig_file, orig_range_start, input_line,
              orig_line - input_line);

          String lineno = parts.get(lineno_idx).trim();
          orig_range_start = input_line;
          // Subtracts one because the increment at the loop end also runs for the directive line,
          // so the next line gets exactly the named number.
          orig_line = Integer.parseInt(lineno) - 1;
          if (parts.size() > lineno_idx + 1) {
            String filename = parts.get(lineno_idx+1).trim();
            if (filename.charAt(0) == '"' && filename.charAt(filename.length()-1) == '"') {
              filename = filename.substring(1, filename.length()-1);
            }
            orig_file = filename;
          }
        }
      }

      input_line++;
      orig_line++;
		}
    // Closes the last open range, which ends after the final line read.
    mapping.mapInputLineRangeToDelta(fileName, orig_file, orig_range_start, input_line,
        orig_line - input_line);
	}


  /**
   * Splits on whitespace outside double quotes and drops the quote characters, so "my file.c" in
   * quotes stays one part, my file.c. Empty parts are skipped.
   */
  private static List<String> tokenize(String line) {
    List<String> parts = Lists.newArrayList();
    int i = 0;
    boolean instr = false;
    StringBuilder sb = new StringBuilder();
    while (i < line.length()) {
      char ch = line.charAt(i);
      if (ch == '"') {
        instr = !instr;
      } else if (!instr && Character.isWhitespace(ch)) {
        String p = sb.toString().trim();
        if (!Strings.isNullOrEmpty(p)) {
          parts.add(p);
        }
        sb.setLength(0);
      } else {
        sb.append(ch);
      }
      i++;
    }
    String last = sb.toString().trim();
    if (!Strings.isNullOrEmpty(last)) {
      parts.add(last);
    }
    return parts;
  }

  public CSourceOriginMapping getMapping() {
    return mapping;
  }

}
