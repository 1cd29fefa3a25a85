/*
 * Finds processes on this machine by a piece of their command line, then either reports them or
 * forcibly ends them, and starts a command line as a child that is not waited for. isRunning and
 * killProcess share one scan over ProcessHandle.allProcesses(). startProcess splits its command
 * line itself, keeping double-quoted parts whole, and on Windows can wrap the program in a
 * powershell Start-Process call so that its window stays hidden.
 */
package com.telledor.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Process control: finds, kills and starts the processes of a program on this machine.
 */
public class PSUtils {
  private static final Logger LOGGER = Logger.getLogger(PSUtils.class);

  /**
   * Visits every process and matches by substring, so one name can match several processes, and it
   * can match the calling JVM if its own command line holds the name; with kill false it only
   * reports a match.
   */
  private static boolean findProcesses(String processName, boolean kill) {
    boolean found = false;
    Iterator<ProcessHandle> processes = ProcessHandle.allProcesses().iterator();
    while (processes.hasNext()) {
      ProcessHandle process = processes.next();
      ProcessHandle.Info info = process.info();
      // A process whose arguments cannot be read falls back to the bare executable path, so such a
      // process can match only on the program path.
      String commandLine = info.commandLine().orElse(info.command().orElse(""));
      if (commandLine.indexOf(processName) >= 0) {
        found = true;
        if (kill) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Kill process " + process.pid() + ": " + processName);
          }
          // destroyForcibly only requests the end and does not wait, so a check made just after a
          // kill can still find the process.
          process.destroyForcibly();
        }
      }
    }
    return found;
  }

  public static boolean isRunning(String processName) {
    return findProcesses(processName, false);
  }

  public static void killProcess(String processName) {
    findProcesses(processName, true);
  }

  /**
   * Starts the command line in dir and does not wait for it; double quotes keep a path with spaces whole.
   * @return 0 when started, else 1
   */
  public static int startProcess(String commandLine, String dir, boolean hide) {
    ArrayList<String> command = new ArrayList<String>();
    StringBuffer sb = new StringBuffer();
    boolean quoted = false;
    // The loop runs one step past the end and reads a space there, so the last word is flushed
    // like the others; for "C:\My Dir\t.exe" -a the command becomes [C:\My Dir\t.exe, -a].
    for (int i = 0; i <= commandLine.length(); i++) {
      char c = i < commandLine.length() ? commandLine.charAt(i) : ' ';
      if (c == '"') {
        quoted = !quoted;
      } else if (c == ' ' && !quoted) {
        if (sb.length() > 0) {
          command.add(sb.toString());
          sb.setLength(0);
        }
      } else {
        sb.append(c);
      }
    }
    // An empty or all-space command line leaves the list empty, so get(0) throws
    // IndexOutOfBoundsException here.
    new File(command.get(0)).setExecutable(true);
    // Off Windows the hide flag is ignored and the split command runs as it is.
    if (hide && File.separatorChar == '\\') {
      // Windows: powershell starts the program with its window hidden
      StringBuffer ps = new StringBuffer("Start-Process -WindowStyle Hidden -FilePath '" + command.get(0) + "'");
      if (command.size() > 1) {
        // All arguments are joined with single spaces into one quoted ArgumentList string.
        ps.append(" -ArgumentList '").append(String.join(" ", command.subList(1, command.size()))).append('\'');
      }
      command.clear();
      command.add("powershell");
      command.add("-NoProfile");
      command.add("-Command");
      command.add(ps.toString());
    }
    try {
      // Output and errors are discarded and the child is not waited for, so 0 only means the start
      // succeeded, not that the program ran.
      new ProcessBuilder(command).directory(new File(dir)).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      return 0;
    } catch (IOException e) {
      LOGGER.error("Can not start process: " + commandLine, e);
      return 1;
    }
  }
}
