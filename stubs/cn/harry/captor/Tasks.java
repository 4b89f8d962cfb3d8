/*
 * Stand-in for the outside build-capture library (see MakefileCapture): the tasks of a tasks.json.
 */
package cn.harry.captor;

import java.util.ArrayList;
import java.util.List;

public class Tasks
{
    private List<Task> tasks = new ArrayList<>();

    public List<Task> getTasks()
    {
        return tasks;
    }

    public Task getTask(int taskId)
    {
        return tasks.get(taskId);
    }
}
