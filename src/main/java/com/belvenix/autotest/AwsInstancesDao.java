package com.belvenix.autotest;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.GetConsoleOutputRequest;
import com.amazonaws.services.ec2.model.GetConsoleOutputResult;
import com.amazonaws.services.ec2.model.Instance;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class AwsInstancesDao {
    // Create one VPN key ordinal per AWS instance that can be run concurrently.
    public static final int NUMBER_OF_VPN_KEYS = 15;

    private static Logger log = new Logger(AwsInstancesDao.class.getName());

    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

    /**
     * Store AWS instance information in a database table
     * 
     * @param keyOrdinal
     * @param instanceId
     * @param batchStartTime
     */
    public static void registerKeyOrdinalWithInstance(int keyOrdinal, String instanceId, Date batchStartTime) {
        String logMessage = "instance " + instanceId + " with VPN key ordinal " + keyOrdinal;
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "add");
            Map dataMap = new HashMap();
            dataMap.put("vpnKeyOrdinal", keyOrdinal);
            dataMap.put("instanceId", instanceId);
            dataMap.put("batchStartTime", batchStartTime);
            dsReq.setValues(dataMap);
            dsReq.execute();
            log.info("registered " + logMessage);
        } catch (Exception e) {
            log.info("failed to register " + logMessage, e);
        }
    }

    /**
     * Retrieve database entries for awsInstances, determine which VPN keys are
     * still in use, and return a key which is not in use
     *
     * @return VPN key ordinal that is not currently in use by awsInstances in the DB
     */
    public static int getKeyOrdinal(AmazonEC2 ec2, List<Instance> liveInstances) {
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "fetch");
            List data = dsReq.execute().getDataList();
            Set results = new HashSet();
            List<Date> deletedRows = new ArrayList();
            for (Iterator i = data.iterator(); i.hasNext();) {
                Map row = (Map) i.next();
                int vpnKeyOrdinal = (Integer)row.get("vpnKeyOrdinal");
                Date batchStartTime = (Date)row.get("batchStartTime");
                String instanceId = (String)row.get("instanceId");
                
                // Negative key ordinals mark Jenkins rows; only positive ordinals
                // 1..NUMBER_OF_VPN_KEYS are handed out to AWS instances here.
                boolean isJenkins = vpnKeyOrdinal < 0;
                boolean isTerminated = false;
                
                 // When finding a currently running Jenkins instance,
                 // check if the corresponding sourceCommit record has a completionStatus
                 // or has exceeded its maximum lifespan.  If so, treat the instance as
                 // terminated so that its awsInstances record is removed.
                
                if (isJenkins) {
                    dsReq = new DSRequest("sourceCommit", "fetch");
                    dsReq.setCriteria("batchStartTime", batchStartTime);
                    Map sourceCommit = dsReq.execute().getDataMap();
                    if (sourceCommit == null) {
                        log.error("Invalid state: sourceCommit record missing for " +
                                  "awsInstances record:" + DataTools.prettyPrint(data));
                        isTerminated = true;

                    } else {
                        String completionStatus = (String)sourceCommit.get("completionStatus");
                        if (completionStatus != null) {
                            log.info("jenkins instanceId: " + instanceId + " has completionStatus: " +
                                     completionStatus + ", marking as terminated");
                            BatchRunDao.setBatchEndTime(batchStartTime);
                            isTerminated = true;
                        } else {
                            TestRunnerConfiguration config = TestRunner.getConfiguration();
                            // The lifespan is in milliseconds since batch start, and the
                            // five-minute grace period is added to the configured maximum before a
                            // Jenkins batch is treated as crashed.
                            long lifespan = new Date().getTime() - batchStartTime.getTime();
                            int gracePeriod = 300 * 1000;   // milliseconds
                            if (lifespan > (config.getJenkinsMaximumLifespan() + gracePeriod)) {
                                log.info("jenkins instanceId: " + instanceId + " has exceeded " +
                                         "maxLifespan: " + config.getJenkinsMaximumLifespan() + 
                                         " and will be flaged as crashed (status: awsCrash)");
                                isTerminated = true;
                            }
                        }
                    }
                } else {
                    boolean isKeyUsed = false;
                    for (Iterator j = liveInstances.iterator(); j.hasNext();) {
                        Instance liveInstance = (Instance) j.next();
                        String liveInstanceId = liveInstance.getInstanceId();
                        if (liveInstanceId.equals(instanceId)) {
                            // Yes, the key is currently in use
                            results.add(vpnKeyOrdinal);
                            isKeyUsed = true;
                        }
                    }
                
                    // An instance that is no longer live is treated as terminated.
                    isTerminated = !isKeyUsed;
                }
                
                // instance is terminated, so clean up
                if (!isTerminated) {
                    continue;
                }

                // Before removing the entry, remember it for failsafe check 
                deletedRows.add(batchStartTime);

                // This key ordinal isn't active anymore, so delete it from the database
                log.info("removing AWS/Jenkins instances entry for batch " + 
                          batchStartTime + ", instance " + instanceId + 
                          " with VPN key ordinal " + vpnKeyOrdinal);
                dsReq = new DSRequest("awsInstances", "remove");
                // The remove is keyed by vpnKeyOrdinal, not by batch, so every row sharing this
                // ordinal is deleted at once.
                dsReq.setCriteria("vpnKeyOrdinal", vpnKeyOrdinal);
                dsReq.execute();
                
                if (!isJenkins) {
                    try {
                        GetConsoleOutputRequest consoleRequest = new GetConsoleOutputRequest(instanceId);
                        GetConsoleOutputResult result = ec2.getConsoleOutput(consoleRequest);
                        // EC2 returns console output Base64-encoded, so it is decoded before
                        // writing; any failure here is only logged.
                        String output = new String(Base64.decodeBase64(result.getOutput()));
                        PrintWriter writer = new PrintWriter(tmpDir + "/awslogs/console-" + instanceId + ".log");
                        writer.println(output);
                        writer.close();
                    } catch (Exception e) {
                        // An exception here should not interfere with important work
                        log.error("unable to capture the console log for AWS ID " + instanceId, e);
                    }
                }
            }
 
            // Failsafe check: for each removed row, validate its commit record if no older
            // batch of the same branch is still alive, then forward-validate successors.
            log.info("beginning failsafe check of " + deletedRows.size() + " deleted instance rows");
            // Sorting oldest first means an earlier batch is validated before later ones of the
            // same branch are checked against it.
            Collections.sort(deletedRows);
            for (Object deletedRow : deletedRows) {
                Date batchStartTime = (Date)deletedRow;
                String branch = BatchRunDao.getBranch(batchStartTime);
                log.info("checking whether to validate batch " + batchStartTime);
                if (!areAnyOlderBatchesAliveForBranch(batchStartTime, branch)) {
                    log.info("there are no batches older than " + batchStartTime + " so calling validate");
                    
                    TestRunner.validateCommitRecord(batchStartTime, branch);
                    Date successorBatchTime = BatchRunDao.getSuccessorBatchStartTime(batchStartTime, branch);
                    // If a batch hasn't been run yet for the branch, then there's no successor. 
                    // If the sucessor had an instance launched, then it should handle scheduling its own check.
                    while (successorBatchTime != null && getAwsInstanceId(successorBatchTime) == null 
                        && BatchRunDao.getAwsInstanceId(successorBatchTime) != null) {
                        log.info("calling forward validate for batch " + successorBatchTime);
                        TestRunner.validateCommitRecord(successorBatchTime, branch);
                        successorBatchTime = BatchRunDao.getSuccessorBatchStartTime(successorBatchTime, branch);
                    }
                }
            }
            log.info("completed failsafe check of deleted instance rows");

            // Choose the first ordinal that does not have an installed server currently running
            for (int i = 1; i <= NUMBER_OF_VPN_KEYS; ++i) {
                if (!results.contains(i)) {
                    // key ordinal "i" is not in use, hooray!
                    return i;
                }
            }
        } catch (Exception e) {
            log.error("exception thrown while searching for a valid VPN key ordinal", e);
        }
        return 0;
    }

    public static List<AwsHelper.ZombieProperties> getZombieInstances() {
        TestRunnerConfiguration config = TestRunner.getConfiguration();
        List<AwsHelper.ZombieProperties> zombies = new ArrayList();
        
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "fetch");
            List data = dsReq.execute().getDataList();
            for (Iterator i = data.iterator(); i.hasNext();) {
                Map row = (Map) i.next();
                
                Date batchStartTime = (Date)row.get("batchStartTime");
                String instanceId = (String)row.get("instanceId");
                int vpnKeyOrdinal = (Integer)row.get("vpnKeyOrdinal");
                
                boolean isJenkins = vpnKeyOrdinal < 0;
                if (isJenkins) {
                    // No need to do anything with existing Jenkins instances
                    continue;
                }
                
                // Compute current lifespan
                long lifespan = new Date().getTime() - batchStartTime.getTime();
                if (lifespan > config.getAwsMaximumLifespan()) {
                    AwsHelper.ZombieProperties properties = new AwsHelper.ZombieProperties();
                    properties.instanceId = instanceId;
                    properties.batchStartTime = batchStartTime;
                    // Milliseconds are converted to whole minutes by truncation, so 95 999 ms
                    // reports as 1 minute.
                    properties.lifespanMinutes = lifespan / (60 * 1000);
                    zombies.add(properties);
                }
            }
        } catch (Exception e) {
            log.error("exception thrown while searching for zombie AWS servers", e);
        }
        return zombies;
    }
    
    public static String getAwsInstanceId(Date batchStartTime) {
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "fetch");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            DSResponse dsResp = dsReq.execute();
            List data = dsResp.getDataList();
            // Zero or several matching rows both give null, so callers cannot tell "no instance"
            // from "ambiguous".
            if (data.size() != 1) {
                return null;
            }
            Map row = (Map) data.get(0);
            return (String)row.get("instanceId");
        } catch (Exception e) {
            log.error("encountered exception finding AWS instance for batch " + batchStartTime + ":", e);
            return null;
        }
    }
    public static boolean areAnyOlderBatchesAliveForBranch(Date batchStartTime, String branch) {
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "fetch");
            List data = dsReq.execute().getDataList();
            for (Iterator i = data.iterator(); i.hasNext();) {
                Map row = (Map) i.next();
                Date rowBatchTime = (Date)row.get("batchStartTime");
                // Only rows of the same branch that started strictly earlier count; a row with the
                // same start time is not older.
                if (branch.equals(BatchRunDao.getBranch(rowBatchTime)) && rowBatchTime.getTime() < batchStartTime.getTime()) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("encounered exception finding AWS instance for batch " + batchStartTime + ":", e);
        }
        // An exception also yields false, which lets the failsafe check go on to validate.
        return false;
    }
}
