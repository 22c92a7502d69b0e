package com.dalvinia.windows;

import com.dalvinia.process.CommandLineFunction;
import com.dalvinia.process.CommandLineFunction.CommandLineResult;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessKillerTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Ends Windows processes with taskkill.exe (Windows XP and later).
 */
public class TaskKiller implements ProcessKiller {

    /**
     * A forced target is ended at once (/F); otherwise it is asked to close.
     *
     * @throws IOException when taskkill cannot be run or fails
     */
    public void kill(ProcessKillerTarget target) throws IOException {
        List<String> command = new ArrayList<String>(4);
        command.add("taskkill.exe");
        command.add("/PID");
        command.add(Integer.toString(target.getProcessId()));
        if (target.isForced()) {
            command.add("/F");
        }
        CommandLineResult result = CommandLineFunction.runCommand(command);
        if (result.getExitCode() != 0) {
            throw result.toFailure();
        }
    }
}
