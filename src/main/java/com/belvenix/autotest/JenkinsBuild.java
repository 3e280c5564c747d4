/*
 * Tracks one triggered Jenkins build from its queue entry to its result by polling through the
 * owning Jenkins client. queueStatus reads the queue item and, once Jenkins reports an executable,
 * records its build URL. buildStatus depends on that URL and calls queueStatus first while the URL
 * is still unknown. The wait methods build on each other: the start wait polls every 250 ms, the
 * completion wait polls every 10 s until a result appears, and the success wait accepts only a
 * SUCCESS result.
 */
package com.belvenix.autotest;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

public class JenkinsBuild {

    private static Logger log = new Logger(JenkinsBuild.class.getName());

    protected Jenkins jenkins;
    protected String buildName;
    protected String queueURL;
    /**
     * This field is null until queueStatus sees an executable entry; once it is set, polling moves
     * to the build URL.
     */
    protected String buildURL;

    public JenkinsBuild(Jenkins jenkins, String buildName, String queueURL) {
        this.jenkins = jenkins;
        this.buildName = buildName;
        this.queueURL = queueURL;
    }

    public DataTypeMap queueStatus() throws Exception {
        DataTypeMap queueStatus = jenkins.jsonGet(queueURL);
        if (!(queueStatus == null || queueStatus.get("executable")== null)) {
            buildURL = queueStatus.getMap("executable").getString("url");
            log.info(buildName + ": buildURL has become available: " + buildURL);
        }
        return queueStatus;
    }

    public DataTypeMap buildStatus() throws Exception {
        if (buildURL == null) queueStatus();
        if (buildURL == null) return null;
        return jenkins.jsonGet(buildURL);
    }

    /**
     * Returns the first non-null build status, or null if the queue status cannot be read or
     * reports cancelled or stuck. No time limit applies, so a queue item that keeps waiting keeps
     * this loop running.
     */
    public DataTypeMap waitForExecutionStart() throws Exception {
        while (true) {
            DataTypeMap buildStatus = buildStatus();
            if (buildStatus != null) {
                return buildStatus;
            }
            DataTypeMap queueStatus = queueStatus();
            if (queueStatus == null) {
                return null;
            }
            if (queueStatus.getBoolean("cancelled", false)) {
                log.info(buildName + ": build was cancelled - terminating block on waitForExecutionStart()");
                log.info("buildStatus:" + DataTools.prettyPrint(queueStatus));
                return null;
            }
            if (queueStatus.getBoolean("stuck", false)) {
                log.info(buildName + ": build is stuck - terminating block on waitForExecutionStart()");
                log.info("buildStatus:" + DataTools.prettyPrint(queueStatus));
                return null;
            }
            Thread.sleep(250);
        }
    }

    public DataTypeMap waitForExecutionComplete() throws Exception {
        DataTypeMap buildStatus = waitForExecutionStart();
        while (true) {
            if (buildStatus == null) {
                return null;
            }
            // A null result field means the build is still running.
            if (buildStatus.getString("result") != null) {
                return buildStatus;
            }
            Thread.sleep(10000);
            buildStatus = buildStatus();
        }
    }

    /**
     * Any other result, such as FAILURE, yields null just as a failed wait does, so the caller
     * sees both cases the same way.
     */
    public DataTypeMap waitForExecutionSuccess() throws Exception {
        DataTypeMap buildStatus = waitForExecutionComplete();
        if (buildStatus != null && "SUCCESS".equals(buildStatus.getString("result"))) {
            return buildStatus;
        } else {
            return null;
        }
    }

}
