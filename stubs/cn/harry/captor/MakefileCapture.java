/*
 * Stand-in for the outside build-capture library (package cn.harry.captor), which can't be had.
 * It only reads a tasks.json that lists, per task, the files of one program:
 *
 *   {"tasks": [{"files": [{"type": "SRC", "filePath": "a.c"},
 *                         {"type": "LIB", "filePath": "lib.ll"}]}]}
 *
 * The task id given by --taskId is the task's position in the list, counted from 0.
 */
package cn.harry.captor;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MakefileCapture
{
    public static Tasks getTasksFromJson(String path)
    {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8))
        {
            return new Gson().fromJson(reader, Tasks.class);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("cannot read task file " + path, e);
        }
    }
}
