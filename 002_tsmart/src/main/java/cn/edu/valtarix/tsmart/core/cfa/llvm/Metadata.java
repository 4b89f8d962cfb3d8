package cn.edu.valtarix.tsmart.core.cfa.llvm;

/**
 * Debug location of a value: source file and line.
 */
public class Metadata {

    private final String file;
    private final long line;

    Metadata(String pFile, long pLine) {
        file = pFile;
        line = pLine;
    }

    public String getFile() {
        return file;
    }

    public long getLine() {
        return line;
    }
}
