/*
 * Starts the autotest Jenkins job for a batch and records which build serves it.
 * launchJenkinsBuild triggers the job and blocks until it starts, then stores the build id with
 * the batch and registers a key ordinal for it. Any failure is logged and turned into a null
 * return.
 */
package com.belvenix.autotest;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Date;

public class JenkinsHelper {

    private static Logger log = new Logger(JenkinsHelper.class.getName());

    protected static String launchJenkinsBuild(Date batchStartTime) {
        try {
            Jenkins jenkins = new Jenkins();
            log.info("Launching jenkins build for " + batchStartTime);
            JenkinsBuild jenkinsBuild = jenkins.triggerBuild("jenkins_autotest");
            log.info("Jenkins build (" + batchStartTime + ") successfully submitted to Jenkins."+
                     " Waiting for execution start...");
            DataTypeMap buildStatus = jenkinsBuild.waitForExecutionStart();
            if (buildStatus != null) {
                String instanceId = buildStatus.getString("id");
                log.info("Jenkins build (" + batchStartTime + ") successfully started with instanceId: " + instanceId);
                BatchRunDao.registerAwsInstanceId(batchStartTime, instanceId);

                // The ordinal is the build id negated; for example, id 42 gives -42. A non-numeric
                // id makes parseInt throw, and the catch below turns that into a null return.
                int vpnKeyOrdinal = -Integer.parseInt(instanceId); // negated Jenkins build id
                AwsInstancesDao.registerKeyOrdinalWithInstance(vpnKeyOrdinal, instanceId, batchStartTime);
                return instanceId;
            } else {
                // The queue status is fetched once more only to log why the build never started.
                DataTypeMap queueStatus = jenkinsBuild.queueStatus();
                log.error("Jenkins build ("+batchStartTime+") failed to start - queueStatus dump: "+ DataTools.prettyPrint(queueStatus));
                return null;
            }
        }
        catch (Exception e) {
            log.error("A fatal error occurred in launchJenkinsBuild", e);
            return null;
        }
    }

}
