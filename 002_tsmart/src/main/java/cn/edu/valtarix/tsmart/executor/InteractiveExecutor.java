package cn.edu.valtarix.tsmart.executor;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
  private final String[] environment;
  private final File workDir;
  private final List<String> consoleOutput = Lists.newArrayList();
  private Status status = Status.NOT_STARTED;

  /**
   * @param environment entries "NAME=value" added to the environment the command inherits
   */
  public InteractiveExecutor(String[] command, String[] environment, File workDir) {
    this.command = command;
    this.environment = environment;
    this.workDir = workDir;
  }

  /**
   * Runs the command and waits for it at most timeout milliseconds. A non-null input is written to
   * the command's standard input.
   */
  public void execSync(long timeout, @Nullable String input) throws IOException, InterruptedException {
    ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
    for (String entry : environment) {
      int eq = entry.indexOf('=');
      builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
    }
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
    try (OutputStream stdin = process.getOutputStream()) {
      if (input != null) {
        stdin.write(input.getBytes(Charset.defaultCharset()));
      }
    }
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
