package com.rennero.test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command-line tool's main in its own JVM, as its command does: in a working directory of the
 * test's (the tools read paths relative to it and end with System.exit), on the test database.
 */
public final class TestTool {

    /** The exit code of a run and what it printed (stdout and stderr). */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private TestTool() {
    }

    public static Result run(File workingDir, Class<?> mainClass, String... args) throws Exception {
        // init first sets devHelpDir, which the child gets; without it the child would get the
        // text null.
        TestDb.init();
        workingDir.mkdirs();
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-DdevHelpDir=" + System.getProperty("devHelpDir"), mainClass.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(workingDir).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        // The output is read to the end before waiting for the exit code.
        return new Result(p.waitFor(), output);
    }
}
