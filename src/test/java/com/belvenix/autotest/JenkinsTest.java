package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.stubs.JenkinsStub;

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
        jenkins.stop();
        Base.config.keySet().removeIf(key -> key.startsWith("jenkins."));
    }

    /** As JenkinsHelper launches a remote run: queued with the crumb, then its build id. */
    @Test
    void buildIsQueuedAndItsIdComesBackOnceItStarts() throws Exception {
        JenkinsBuild build = new Jenkins().triggerBuild("jenkins_autotest");
        DataTypeMap status = build.waitForExecutionStart();

        assertEquals("jenkins_autotest", jenkins.queue.get(0).job);
        assertEquals(String.valueOf(jenkins.queue.get(0).buildNumber), status.getString("id"));
        assertNull(status.getString("result"));
    }

    @Test
    void wrongPasswordGetsNoCrumb() throws Exception {
        Jenkins client = new Jenkins(jenkins.getBaseURL(), "autotest", "wrong");
        assertThrows(Exception.class, () -> client.triggerBuild("jenkins_autotest"));
        assertEquals(0, jenkins.queue.size());
    }
}
