/*
 * Checks DevUtil's branch helpers against settings placed in Base.config: the comma-separated
 * "devenv.branches" list sets the order, and per-branch flags live under
 * "devenv.branch.<name>.<key>". The finally block deletes every "devenv." key, so later tests see
 * no branch settings.
 */
package com.belvenix.devenv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Base;

import java.util.List;

import org.junit.jupiter.api.Test;

class DevUtilTest {

    /** Branch order decides the pass ratio and the suites; "autoTest" selects the tested branches. */
    @Test
    void branchesInTheirOrderAndBySetting() {
        Base.config.put("devenv.branches", "ISC_83_BRANCH, ISC_90_BRANCH, MAIN");
        Base.config.put("devenv.branch.ISC_90_BRANCH.autoTest", "true");
        Base.config.put("devenv.branch.MAIN.autoTest", "true");
        Base.config.put("devenv.branch.ISC_83_BRANCH.autoTest", "false");
        try {
            assertTrue(DevUtil.compareBranches("ISC_83_BRANCH", "MAIN") < 0);
            assertTrue(DevUtil.compareBranches("MAIN", "ISC_90_BRANCH") > 0);
            assertEquals(0, DevUtil.compareBranches("MAIN", "MAIN"));
            // A branch absent from the list cannot be ordered and throws IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> DevUtil.compareBranches("NO_SUCH", "MAIN"));

            // Descending order reverses the listed order, and ISC_83_BRANCH is kept even though
            // its autoTest is false.
            assertEquals(List.of("MAIN", "ISC_90_BRANCH", "ISC_83_BRANCH"), DevUtil.branchesDescending());
            assertEquals(List.of("ISC_90_BRANCH", "MAIN"), DevUtil.findBranches("autoTest", 1));
            assertTrue(DevUtil.branchConf("MAIN").getBoolean("autoTest", false));
        } finally {
            Base.config.keySet().removeIf(key -> key.startsWith("devenv."));
        }
    }
}
