package com.belvenix.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of an automated test run's database snapshots (AdminConsole testStart/testEnd): the
 * databases to restore, the snapshot files to delete, the default database to put back. A state
 * lives as long as the server: it is one object whose lists are shared by whoever reads them.
 * <p>
 * No code here binds a thread to a parallel test worker (SQLConnectionManager.isResolverActive()
 * is never true), so the current key is always "global" and the current state the global one.
 */
public class DBSnapshotRegistry {

    public static final String GLOBAL_KEY = "global";

    /**
     * The one state for the whole server. Its lists are plain ArrayLists, so callers on different
     * threads must coordinate their access.
     */
    private static final Snapshot global = new Snapshot();

    /** One test run's snapshot state. */
    public static class Snapshot {
        public boolean running;
        public String testURL;
        public String savedDefaultDatabase;
        /**
         * The lists are final, so callers clear and refill them rather than replace them.
         */
        public final List<String> restoreDBList = new ArrayList<String>();
        public final List<String> dbSnapshotFileList = new ArrayList<String>();
    }

    public static Snapshot globalState() {
        return global;
    }

    /** The key of the state the current thread works with. */
    public static String currentKey() {
        return GLOBAL_KEY;
    }

    /**
     * This is the same object as globalState(), because currentKey() is always GLOBAL_KEY.
     */
    public static Snapshot currentState() {
        return global;
    }
}
