package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Metadata;

/**
 * A place in the source code: file and line. DUMMY stands for no known place.
 */
public class FileLocation {

    public static final FileLocation DUMMY = new FileLocation("<none>", 0);

    private final String file;
    private final long line;

    public FileLocation(String pFile, long pLine) {
        file = pFile;
        line = pLine;
    }

    /**
     * Never null: a value without debug location gives DUMMY.
     */
    public static FileLocation fromMetadata(Metadata metadata) {
        if (metadata == null) {
            return DUMMY;
        }
        return new FileLocation(metadata.getFile(), metadata.getLine());
    }

    public String getFile() {
        return file;
    }

    public long getLine() {
        return line;
    }

    @Override
    public String toString() {
        return file + ":" + line;
    }
}
