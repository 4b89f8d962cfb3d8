package cn.edu.valtarix.tsmart.executor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Runs a command in a folder and keeps what it prints (standard output and error, line by line).
 */
public class InteractiveExecutor {

  public enum Status {
    NOT_STARTED,
    SUCCESS,
    /** the command ended with a non-zero exit code */
    FAILURE,
    /** the command was killed after the timeout */
    TIMEOUT
  }

  private final String[] command;
  private final File workDir;
  private final List<String> consoleOutput = Lists.newArrayList();
  private Status status = Status.NOT_STARTED;

  /**
   * The command inherits the environment; environment is not used.
   */
  public InteractiveExecutor(String[] command, String[] environment, File workDir) {
    this.command = command;
    this.workDir = workDir;
  }

  /**
   * Runs the command and waits for it at most timeout milliseconds; input is not used.
   */
  public void execSync(long timeout, @Nullable String input) throws IOException, InterruptedException {
    ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
    Process process = builder.start();
    Thread reader = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(
          new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
        String line;
        while ((line = r.readLine()) != null) {
          synchronized (consoleOutput) {
            consoleOutput.add(line);
          }
        }
      } catch (IOException ignored) {
        // the process went away; what was read is kept
      }
    });
    reader.start();
    if (process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
      status = process.exitValue() == 0 ? Status.SUCCESS : Status.FAILURE;
    } else {
      process.destroyForcibly();
      status = Status.TIMEOUT;
    }
    reader.join();
  }

  public List<String> getConsoleOutput() {
    synchronized (consoleOutput) {
      return ImmutableList.copyOf(consoleOutput);
    }
  }

  public Status getStatus() {
    return status;
  }
}
