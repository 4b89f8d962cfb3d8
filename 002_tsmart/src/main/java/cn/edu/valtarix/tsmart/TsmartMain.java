/*
 * Entry point that decides whether the command line names a task file or plain programs. A task
 * file is used only when there is exactly one input, and that input is either a file named
 * tasks.json (in any case) or a directory that holds a file named exactly tasks.json. In that case
 * each task, or only the one chosen by taskId, is turned into a new argument array for
 * TsmartCheckerMain. Otherwise the original arguments go to TsmartCheckerMain unchanged.
 */
package cn.edu.valtarix.tsmart;

import cn.edu.valtarix.tsmart.cmdline.CmdLineArguments;
import cn.harry.captor.MakefileCapture;
import cn.harry.captor.Task;
import cn.harry.captor.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import joptsimple.OptionSet;

public class TsmartMain
{
    public static void main(String[] args)
    {
        welcome();

        OptionSet options;
        try {
            // Parsed here only to read the inputs and taskId; TsmartCheckerMain parses the
            // arguments again.
            options = CmdLineArguments.parseOptions(args);
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
            return;
        }

        List<String> inputs = options.nonOptionArguments().stream()
                .map(Object::toString).collect(Collectors.toList());
        // Several inputs are always checked directly as one program set, and no input is reported
        // there. Only a single input may name a task file.
        if (inputs.size() != 1)
        {
            TsmartCheckerMain.main(args);
        }
        else
        {
            File inputFile = new File(inputs.get(0));
            if (inputFile.isDirectory())
            {
                // The directory match is case-sensitive, unlike the lowercase check on a single
                // file below.
                File[] tasks = inputFile.listFiles(x -> x.getName().equals("tasks.json"));
                if (tasks.length == 0)
                {
                    TsmartCheckerMain.main(args);
                }
                else
                {
                    Tasks tasksFromJson = MakefileCapture.getTasksFromJson(tasks[0].getAbsolutePath());
                    processTasks(options, tasksFromJson);
                }
            }
            else
            {
                if (inputFile.getName().toLowerCase().equals("tasks.json"))
                {
                    Tasks tasksFromJson = MakefileCapture.getTasksFromJson(inputFile.getAbsolutePath());
                    processTasks(options, tasksFromJson);
                }
                else
                {
                    TsmartCheckerMain.main(args);
                }
            }
        }
    }

    private static void processTasks(OptionSet options, Tasks tasksFromJson)
    {
        if (options.valueOf(CmdLineArguments.KEY_TASK_ID) != null)
        {
            // taskId is declared as an Integer option, so converting it with toString and then
            // valueOf gives back the same number.
            int taskId = Integer.valueOf(options.valueOf(CmdLineArguments.KEY_TASK_ID).toString());
            processTask(options, tasksFromJson.getTask(taskId));
        }
        else
        {
            // Tasks run one after another in the same process. Because TsmartCheckerMain exits the
            // process on any error, a failing task ends the remaining ones.
            for (Task task : tasksFromJson.getTasks())
                processTask(options, task);
        }
    }

    private static void processTask(OptionSet options, Task task)
    {
        // Only the config option is forwarded; root, spec and taskId from the original command
        // line are not passed on.
        List<String> args = new LinkedList<>();
        args.add("--config");
        args.add(options.valueOf(CmdLineArguments.KEY_CONFIG_FILE).toString());

        List<String> override = new LinkedList<>();
        List<String> lib = new LinkedList<>();
        List<String> input = new LinkedList<>();
        for (Task.TaskFile file : task.getFiles())
        {
            if (file.type == Task.TaskFileType.SRC)
            {
                override.add("--" + CmdLineArguments.KEY_OVERRIDE);
                override.add(file.filePath);
            }
            else
            {
                lib.add(file.filePath);
            }

            input.add(file.filePath);
        }
        // Without library files every source is a plain input. Otherwise sources become override
        // options and only library files are inputs, so SRC a.c with library b.c gives --config
        // cfg --override a.c b.c.
        if (lib.size() == 0)
            args.addAll(input);
        else
        {
            args.addAll(override);
            args.addAll(lib);
        }

        TsmartCheckerMain.main(args.toArray(new String[0]));
    }

    /**
     * Prints a fixed banner before parsing, so it appears even when the arguments are then
     * rejected.
     */
    private static void welcome()
    {
        System.out.println("Tsmart V3 Static Analyzer");
        System.out.println("Copyright@2017 Example Org, All rights reserved.");
        System.out.println("Contributors: Alice Example, Bob Sample, Carol Demo, Dave Placeholder, Erin Test, Frank Mock.");
        System.out.println();
    }
}
