/*
 * Stand-in for the outside build-capture library (see MakefileCapture): one task, the files of
 * one program.
 */
package cn.harry.captor;

import java.util.ArrayList;
import java.util.List;

public class Task
{
    public enum TaskFileType
    {
        /** a source file of the program */
        SRC,
        /** a library file linked to it */
        LIB
    }

    public static class TaskFile
    {
        public TaskFileType type;
        public String filePath;
    }

    private List<TaskFile> files = new ArrayList<>();

    public List<TaskFile> getFiles()
    {
        return files;
    }
}
