/*
 * Starts a JenkinsStub before each test and points the jenkins.* settings at it, then stops it and
 * clears those settings afterwards. The first test feeds TestRunnerLauncher a commit mail on
 * standard input. It checks that a jenkins_autotest build was queued and that its build number was
 * stored in two places: as the batch's instanceId and, negated, as the awsInstances row's
 * vpnKeyOrdinal. The second test checks that wrong credentials queue nothing.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.stubs.JenkinsStub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JenkinsTest {

    JenkinsStub jenkins;

    @BeforeEach
    void start() throws Exception {
        jenkins = new JenkinsStub("autotest", "secret").start();
        Base.config.put("jenkins.baseURL", jenkins.getBaseURL());
        Base.config.put("jenkins.username", "autotest");
        Base.config.put("jenkins.password", "secret");
    }

    @AfterEach
    void stop() {
        Harness.afterCommand();
        jenkins.stop();
        Base.config.keySet().removeIf(key -> key.startsWith("jenkins."));
    }

    /** TestRunnerLauncher -j -c: the batch recorded from the commit log, its build queued, its id recorded. */
    @Test
    void launcherQueuesTheBuildAndRecordsItsId() throws Exception {
        Harness.emptyTables();
        // Auto-testing is switched on for MAIN, the branch named in the commit table of the mail
        // below.
        Base.config.put("devenv.branch.MAIN.autoTest", "true");
        // System.in is replaced with a header block and an HTML commit table, and restored in
        // finally so later tests do not read this mail.
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(("Date: 2026-12-12\nReturn-Path: <dev@host.example>\n\n<html><table>\n"
            + "<tr class=\"x\"><td>Commit in <b>main</b> on MAIN</td></tr>\n</table></html>\n").getBytes("UTF-8")));
        try {
            TestRunnerLauncher.main(new String[] {"-j", "-c"});
        } finally {
            System.setIn(in);
        }

        assertEquals("jenkins_autotest", jenkins.queue.get(0).job);
        String id = String.valueOf(jenkins.queue.get(0).buildNumber);
        Map<?, ?> batch = (Map<?, ?>) new DSRequest("batchRun", "fetch").execute().getDataList().get(0);
        assertEquals("MAIN", batch.get("branch"));
        // The stored user is the local part of the mail's Return-Path.
        assertEquals("dev", batch.get("user"));
        assertEquals(id, batch.get("instanceId"));
        Map<?, ?> key = (Map<?, ?>) new DSRequest("awsInstances", "fetch").execute().getDataList().get(0);
        // The key ordinal is the build number negated; build 7, for example, must give -7.
        assertEquals(-Integer.parseInt(id), key.get("vpnKeyOrdinal"));
    }

    @Test
    void wrongPasswordGetsNoCrumb() throws Exception {
        Jenkins client = new Jenkins(jenkins.getBaseURL(), "autotest", "wrong");
        // The call must throw, and the queue must stay empty afterwards, so no build was queued
        // under the wrong password.
        assertThrows(Exception.class, () -> client.triggerBuild("jenkins_autotest"));
        assertEquals(0, jenkins.queue.size());
    }
}
