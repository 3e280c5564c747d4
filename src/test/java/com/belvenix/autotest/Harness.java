package com.belvenix.autotest;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.io.ISCFile;
import com.belvenix.sql.SQLConnectionManager;

import java.io.File;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * For the harness's tests: its DataSources over an in-memory database emptied on each use,
 * seeding, and the exit code of a command's main.
 */
final class Harness {

    static {
        // The static block runs before any Harness method. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections. H2 runs INIT on every connection it opens, so the
        // schema script runs again each time.
        Base.config.put("sql.autotest.driver.url", "jdbc:h2:mem:autotest;MODE=MSSQLServer;NON_KEYWORDS=USER;DB_CLOSE_DELAY=-1;"
            + "INIT=RUNSCRIPT FROM 'classpath:autotest/schema.sql'");
    }

    /** Empties the harness's tables (its DataSources found whatever folders other tests set). */
    static void emptyTables() throws Exception {
        // This is set before connecting, so the harness's DataSources are loaded from this folder.
        Base.config.put("project.datasources", "src/main/resources/autotest/ds");
        try (Connection c = SQLConnectionManager.getConnection("autotest"); Statement s = c.createStatement()) {
            for (String table : new String[] {"batchRun", "testResult", "lastPassBatch", "nightlyBuildStatus", "awsInstances"}) {
                // DELETE keeps the tables and their schema; only rows go.
                s.execute("DELETE FROM " + table);
            }
        }
    }

    /** After a command: no file root left behind (initFileRoot sets one), TestRunner's counts cleared. */
    static void afterCommand() {
        ISCFile.setFallBackRootDir(null);
        TestRunner.clearTestResults();
    }

    static void add(String dataSource, Object... keysAndValues) throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        // Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        DSRequest add = new DSRequest(dataSource, "add");
        add.setValues(values);
        add.execute();
    }

    /** The tests' classpath, for a command in a JVM of its own. */
    static String[] classpath() {
        // Under Maven Surefire the test classpath is in surefire.test.class.path; otherwise
        // java.class.path is used.
        return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator);
    }

    /** The exit code of a command's main in a JVM of its own, given its classpath and environment; its output in log. */
    static int java(List<String> classpath, Map<String, String> env, Path log, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", String.join(File.pathSeparator, classpath)));
        command.addAll(List.of(mainAndArgs));
        // stdout and stderr both go to the log, which is overwritten.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
        // env is added on top of the inherited environment.
        builder.environment().putAll(env);
        Process run = builder.start();
        // After 180 seconds the process is killed, and the second waitFor returns the killed
        // process's exit code.
        if (!run.waitFor(180, TimeUnit.SECONDS)) run.destroyForcibly();
        return run.waitFor();
    }

    /**
     * Being unchecked, it leaves checkExit and unwinds main. A main that catches RuntimeException
     * around its exit would swallow it.
     */
    static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    interface Main {
        void run() throws Exception;
    }

    /** The status the command exits with (-1 when it returns). */
    @SuppressWarnings("removal")
    static int exitCode(Main main) throws Exception {
        SecurityManager before = System.getSecurityManager();
        // From Java 18 this throws UnsupportedOperationException unless the JVM runs with
        // -Djava.security.manager=allow. The empty checkPermission allows everything except exit.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            main.run();
            return -1;
        } catch (Exit e) {
            return e.status;
        } finally {
            // The previous manager comes back even when main throws something other than Exit.
            System.setSecurityManager(before);
        }
    }
}
