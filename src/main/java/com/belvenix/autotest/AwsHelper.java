/*
 * Launches EC2 test servers, each bound to a VPN key ordinal, and terminates instances that have
 * outlived their maximum lifespan. launchAwsServer loads credentials and instance settings from a
 * properties file into static fields, then asks getFreeAwsVpnKeyOrdinal for a free ordinal. That
 * method first kills the zombie instances reported by AwsInstancesDao, then hands the live
 * instances of the current or deprecated image to AwsInstancesDao.getKeyOrdinal. A positive
 * ordinal leads to a single-instance launch that is recorded in both DAO tables. The configuration
 * must be loaded before any EC2 call, since clients and requests read the static fields.
 */
package com.belvenix.autotest;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class AwsHelper {
    private static Logger log = new Logger(AwsHelper.class.getName());

    /**
     * Killed-instance marker files are written under the awslogs subdirectory of this path.
     */
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

    // If an API request fails, we will delay for 5 seconds and try again.
    private static final int EC2_API_RETRY_DELAY = 5 * 1000;

    // Wait one second before executing the next RPC.
    private static final int EC2_API_COMMAND_DELAY = 1 * 1000;

    // Location of the AWS credentials and configuration.
    private static final String AWS_CREDENTIALS_FILE = Config.getGlobal().getString(
        "autotest.awsCredentialsFile", "/home/autotest/AWS/AwsCredentials.properties");

    /**
     * Returned by launchAwsServer in place of an instance id when a key ordinal is free but the
     * caller passed a null batch start time, so no instance is started.
     */
    protected static final String AWS_INSTANCE_AVAILABLE = "i-available";

    /**
     * These five fields are set only by loadAmazonWebServicesConfiguration and stay null until it
     * runs; an absent property also leaves its field null.
     */
    private static String securityGroupIds;
    private static String machineInstanceType;
    private static String amazonMachineImageId;
    private static String deprecatedAMImageId;
    private static String endpoint;

    /**
     * Each AmazonEC2Client is built from these credentials, so they must be loaded before
     * getFreeAwsVpnKeyOrdinal or a launch.
     */
    private static AWSCredentials credentials;

    /**
     * Filled by AwsInstancesDao.getZombieInstances for each non-Jenkins row older than the AWS
     * maximum lifespan; lifespanMinutes is truncated, e.g. an age of 11,100,000 ms gives 185.
     */
    protected static class ZombieProperties {
        public String instanceId;
        public Date batchStartTime;
        public long lifespanMinutes;
    }

    /**
     * Load configuration file for Amazon Web Services.
     * 
     * @throws ConfigurationException
     */
    private static void loadAmazonWebServicesConfiguration()
        throws ConfigurationException {
        // A missing or unreadable file throws ConfigurationException, which both callers log as a
        // file not found.
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.load(AWS_CREDENTIALS_FILE);

	// Values are cast straight to String; an absent key yields null, which is handed to the
	// credentials unchanged.
	String accessKey = (String)config.getProperty("accessKey");
	String secretKey = (String)config.getProperty("secretKey");
	credentials = new BasicAWSCredentials(accessKey, secretKey);
        
        // Passed to withSecurityGroupIds as a single string, so the request carries exactly one
        // security group id.
        securityGroupIds = (String) config.getProperty("securityGroupIds");
        machineInstanceType = (String) config.getProperty("machineInstanceType");
        amazonMachineImageId = (String) config.getProperty("amazonMachineImageId");
        // Optional; when set, getLiveInstances also counts instances of this older image as
        // holding keys.
        deprecatedAMImageId = (String) config.getProperty("deprecatedAMImageId");
        // The EC2 API's address; when unset the AWS client's default is used.
        endpoint = (String) config.getProperty("endpoint");
    }
    
    /**
     * Describes instances matching the configured image ids, flattens all reservations, and drops
     * only those whose state name is "terminated". The result decides which VPN keys count as in
     * use.
     */
    private static List<Instance> getLiveInstances(AmazonEC2 ec2) 
        throws AmazonClientException, AmazonServiceException {

        // Pick up both the latest and previous AMI(s) to handle the transition when
        // the latest one is built.
        ArrayList<String> amis = new ArrayList<String>();
        amis.add(amazonMachineImageId);
        if (deprecatedAMImageId != null) {
            amis.add(deprecatedAMImageId);
        }
        // Several values on one EC2 filter match an instance carrying any of them.
        Filter filter = new Filter("image-id", amis);

        ArrayList<Filter> filters = new ArrayList<Filter>();
        filters.add(filter);

        DescribeInstancesRequest request = new DescribeInstancesRequest();
        request.setFilters(filters);

        DescribeInstancesResult result = ec2.describeInstances(request);
        List<Reservation> reservations = result.getReservations();
        List<Instance> instances = new ArrayList();
        for (Reservation r : reservations) {
            instances.addAll(r.getInstances());
        }

        List<Instance> liveInstances = new ArrayList();
        for (Instance i : instances) {
            // Pending, running, stopped and shutting-down instances are all kept, so an instance
            // being killed still holds its key until EC2 reports it terminated.
            if (!i.getState().getName().equals("terminated")) {
                liveInstances.add(i);
            }
        }
        return liveInstances;
    }

    /**
     * Launch a new instance in AWS.
     * 
     * @param ec2
     * @param keyOrdinal
     * @param batchStartTime
     * @return
     * @throws AmazonClientException
     * @throws AmazonServiceException
     */
    private static String launchNewInstance(AmazonEC2 ec2, int keyOrdinal, Date batchStartTime)
        throws AmazonClientException, AmazonServiceException {
        // EC2 user data must be base64, so the ordinal is sent as its decimal text encoded, e.g. 7
        // becomes "7" then "Nw==", and 12 becomes "MTI=".
        String ordinal = Integer.toString(keyOrdinal);
        String encoded = new String(Base64.encodeBase64(ordinal.getBytes()));
        
        // Create an RunInstancesRequest
        RunInstancesRequest runInstancesRequest =
            new RunInstancesRequest().withInstanceType(machineInstanceType)
                    .withImageId(amazonMachineImageId).withMinCount(1)
                    .withMaxCount(1).withSecurityGroupIds(securityGroupIds).withKeyName("primary")
                    .withInstanceInitiatedShutdownBehavior("terminate")
                    .withUserData(encoded);

        // Launch an instance
        RunInstancesResult runInstances =
            ec2.runInstances(runInstancesRequest);

        // Log the current instance
        List<Instance> instances =
            runInstances.getReservation().getInstances();
        // Min and max count are both 1, so at most one instance comes back; an empty reservation
        // returns null and nothing is registered.
        if (instances.size() > 0) {
            Instance instance = instances.get(0);
            String instanceId = instance.getInstanceId();
            log.info("[AMI Id: " + instance.getImageId() + ", " + 
                     "Instance Id: " + instance.getInstanceId() + ", " +
                     "Public IP: " + instance.getPublicIpAddress() + "," +
                     "State: " + instance.getState() + "]");

            // The awsInstances row written here is what getKeyOrdinal later matches against live
            // instances to treat this ordinal as taken.
            AwsInstancesDao.registerKeyOrdinalWithInstance(keyOrdinal, instanceId, batchStartTime);
            BatchRunDao.registerAwsInstanceId(batchStartTime, instanceId);
            return instanceId;
        }

        return null;        
    }
    
    /**
     * Marks the batch as "zombie" before terminating, so the status changes even if the EC2 call
     * fails. EC2 exceptions are logged rather than thrown, so the caller's loop over zombies
     * continues with the next one.
     */
    protected static void killOldInstance(AmazonEC2 ec2, ZombieProperties properties) {
        String instanceId = properties.instanceId;
        
        // Mark batch as having timed out
        BatchRunDao.updateBatchStatus(properties.batchStartTime, "zombie", false);
        
        // Destroy corresponding AWS instance
        try {
            TerminateInstancesRequest terminateInstancesRequest =
                new TerminateInstancesRequest().withInstanceIds(instanceId);
            TerminateInstancesResult terminateInstances =
                ec2.terminateInstances(terminateInstancesRequest);
            List<InstanceStateChange> changes =
                terminateInstances.getTerminatingInstances();

            // With no state change reported, nothing is logged and no marker file is written.
            if (changes.size() == 0) {
                return;
            }
            InstanceStateChange change = changes.get(0);
            final String changedInstanceId = change.getInstanceId();
            final InstanceState current = change.getCurrentState();
            final InstanceState previous = change.getPreviousState();

            if (!changedInstanceId.equals(instanceId)) {
                log.error("Attempt to terminate instance " + instanceId +
                          " via EC2 APIs " + 
                          "has returned an invalid instance " +
                          changedInstanceId);
                return;
            }

            String currentState = current.getName();
            // Termination is asynchronous, so either state counts as a successful kill.
            if ("terminated".equals(currentState) || "shutting-down".equals(currentState)) {
                // Log any zombie instances: killed due to exceeding their
                // maximum allowed lifespan.
                log.info("Terminate request sent to AWS Instance " + instanceId +
                         " for exceeding " + 
                         "its maximum allowed lifespan.  Its previous state was " +
                         previous.getName());
                try {
                    // The awslogs directory must already exist; any write failure is only logged
                    // so that the kill still completes.
                    FileWriter fstream = new FileWriter(tmpDir + "/awslogs/killed-" + instanceId);
                    BufferedWriter out = new BufferedWriter(fstream);
                    out.write("Lifespan of " + properties.lifespanMinutes + " minutes exceeded maximum");
                    out.close();
                } catch (Exception e) {
                    // An exception here shouldn't affect the overall AWS test system
                    log.error("failed to record termination of instance " + instanceId, e);
                }
                return;
            }

            // Any other resulting state, such as still running, is logged as an error.
            log.error("Attempt to terminate instance " + instanceId +
                      " via EC2 APIs " + 
                      "has left instance in state " + current.getName());
        }
        catch (AmazonServiceException ase) {
            log.error(ase);
        } catch (AmazonClientException ace) {
            log.error(ace);
        }
    }
    
    /**
     * Get the unique VPN key ordinal that hasn't been used by any of the running
     * instances in Amazon Web Services.
     * @return
     */
    protected static int getFreeAwsVpnKeyOrdinal() {
        // Returns 1 to 15 for a free ordinal, 0 when every key is taken or getKeyOrdinal hit an
        // error, and -1 on an EC2 exception. Zombies killed here are usually still shutting down
        // when the live list is built, so their keys stay taken for this round.
        try {
            // Create AmazonEC2 client
            AmazonEC2 ec2 = new AmazonEC2Client(credentials);  
            // Without an endpoint, the client keeps its default EC2 region address.
            if (endpoint != null) ec2.setEndpoint(endpoint);
            
            List<ZombieProperties> instances = AwsInstancesDao.getZombieInstances();
            for (ZombieProperties properties : instances) {
                log.error("AWS instance " + properties.instanceId + " has exceeded " +
                          "the maximum lifespan without completing its tests; killing");
                killOldInstance(ec2, properties);
            }
            System.out.println("Validating any pending completed batches...");
            // getKeyOrdinal also removes rows for dead instances and validates finished batches,
            // which is the work the message above announces.
            return AwsInstancesDao.getKeyOrdinal(ec2, getLiveInstances(ec2));
        } catch (AmazonServiceException ase) {
            log.error(ase);
        } catch (AmazonClientException ace) {
            log.error(ace);
        }
        // -1 is returned on any EC2 error, and launchAwsServer waits and retries on it.
        return -1;
    }

    /**
     * Launch a new server instance in Amazon Web Services.
     * 
     * We retry this operation when EC2 throws an exception.
     * 
     * @return Id of newly launched EC2 instance.
     */
    protected static String launchAwsServer(int retryLimit, Date batchStartTime) {
        // A configuration error returns null without retrying. On each attempt, a positive ordinal
        // launches an instance or returns the sentinel, and 0 returns null at once. A -1 or an EC2
        // exception sleeps 5 seconds and tries again, up to retryLimit attempts. For example,
        // retryLimit 3 with EC2 failing every time returns null after three sleeps; a retryLimit
        // of 0 or less returns null without contacting EC2.
        try {
            loadAmazonWebServicesConfiguration();
            for (int i = 0; i < retryLimit; ++i) {
                try {
                    int keyOrdinal = getFreeAwsVpnKeyOrdinal();
                    if (keyOrdinal > 0) {
                        // Some callers may only fetch the key ordinal to determine if
                        // a build can be kicked off: if they supply null as the batch
                        // start time, return now without launching any instances.
                        if (null == batchStartTime) {
                            return AWS_INSTANCE_AVAILABLE;
                        }
                        
                        // Exceptions from this launch are caught by the inner handlers, so the
                        // next attempt re-queries for a free ordinal.
                        AmazonEC2 ec2= new AmazonEC2Client(credentials);
                        if (endpoint != null) ec2.setEndpoint(endpoint);
                        // Spaces the RunInstances call one second after the describe calls made
                        // while finding the ordinal.
                        Utils.sleep(EC2_API_COMMAND_DELAY);
                        return launchNewInstance(ec2, keyOrdinal, batchStartTime);
                    } else if (keyOrdinal == 0) {
                        log.error("no VPN keys are available to launch a new instance");
                        log.error("check the VPN key table on testdb.example to see instance bindings");
                        return null;
                    }
                }
                catch (AmazonServiceException ase) {
                    log.error(ase);
                } catch (AmazonClientException ace) {
                    log.error(ace);
                }
                // Reached only after a -1 ordinal or a caught EC2 exception; the positive and zero
                // cases have already returned.
                Utils.sleep(EC2_API_RETRY_DELAY);
            }
            return null;
        } catch(ConfigurationException e) {
            log.error("File '" + AWS_CREDENTIALS_FILE + "' NOT found");
            log.error(e);
            return null;
        }
    }
    
    /**
     * Runs a single maintenance pass: it kills zombies, prunes stale awsInstances rows and
     * validates batches. The chosen ordinal is discarded and nothing is launched.
     */
    public static void main(String [] args) throws Exception {
        ISCInit.go(AwsHelper.class.getName());

        TestRunnerLauncher config = new TestRunnerLauncher();
        TestRunner.setConfiguration(config);
        config.initFileRoot();
        config.setStoreToDb(true);  // So that we can interact with the DB
        config.setHistoryDepth(50);

        try {
            loadAmazonWebServicesConfiguration();        
            getFreeAwsVpnKeyOrdinal();
        } catch(ConfigurationException e) {
            log.error("File '" + AWS_CREDENTIALS_FILE + "' NOT found");
            log.error(e);
        }
    }
}
