package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQLExec's command line on the H2 database of server.properties. */
class SQLExecTest {

    /**
     * Runs SQLExec.main against the "h2" database with a statement file and returns what was
     * printed to stdout and stderr. SQLExec.out is a static field of its own, so it is set to the
     * capturing stream as well.
     */
    private static String[] run(Path file, String... options) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        PrintStream stdout = System.out, stderr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        SQLExec.out = System.out;
        try {
            String[] args = new String[options.length + 4];
            System.arraycopy(options, 0, args, 0, options.length);
            System.arraycopy(new String[] {"-d", "h2", "-f", file.toString()}, 0, args, options.length, 4);
            SQLExec.main(args);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return new String[] {out.toString(), err.toString()};
    }

    @Test
    void runsAFileOfStatementsAndPrintsQueries(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("work.sql");
        // The second insert has no semicolon and is still run, as the "2,two" row in the output
        // shows, because a line break also ends a statement.
        Files.writeString(file, "CREATE TABLE execItems (id INT PRIMARY KEY, name VARCHAR(20));\n"
                + "INSERT INTO execItems VALUES (1, 'it''s');\n"
                + "INSERT INTO execItems VALUES (2, 'two')\n"
                + "SELECT id, name FROM execItems ORDER BY id;\n");
        String[] csv = run(file);
        // By default query results print as CSV with H2's upper-cased column names, and the
        // doubled quote comes out as one apostrophe.
        assertTrue(csv[0].endsWith("ID,NAME\n1,it's\n2,two\n"), csv[0] + csv[1]);

        // a failing statement stops the run: the insert after it does not happen
        Path failing = dir.resolve("failing.sql");
        Files.writeString(failing, "INSERT INTO noSuchTable VALUES (1)\nINSERT INTO execItems VALUES (3, 'three')\n");
        String[] stopped = run(failing);
        // H2's error names the table in upper case, and the message goes to stderr.
        assertTrue(stopped[1].contains("NOSUCHTABLE"), stopped[1]);

        // -c goes on past it (row 3 was never added); -j prints the rows as JS
        Files.writeString(failing, "INSERT INTO noSuchTable VALUES (1)\nSELECT name FROM execItems WHERE id > 1\n"
                + "SELECT name FROM execItems WHERE id > 5\n");
        String[] js = run(failing, "-j", "-c");
        // Whitespace is removed first, so the check does not depend on how the JS is laid out.
        assertTrue(js[0].replaceAll("\\s", "").contains("[{\"NAME\":\"two\"}]"), js[0]);
        // The id > 5 query matches no rows, so the notice is printed instead.
        assertTrue(js[0].contains("No results were returned for this query."), js[0]);
    }
}
