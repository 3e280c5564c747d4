package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.stubs.Ec2Stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AwsHelperTest {

    @AfterEach
    void afterCommand() {
        // This clears the file root and TestRunner's counts so the next test starts clean.
        Harness.afterCommand();
    }

    /** An instance past its lifespan is terminated, its key reused for the instance launched. */
    @Test
    void zombieIsTerminatedAndANewInstanceGetsItsKey() throws Exception {
        Harness.emptyTables();
        Ec2Stub ec2 = new Ec2Stub().start();
        try {
            // The endpoint points the helper at the stub rather than at EC2.
            Path creds = Files.createTempFile("aws", ".properties");
            Files.writeString(creds, "accessKey=k\nsecretKey=s\nsecurityGroupIds=sg-1\nmachineInstanceType=t2.micro\n"
                + "amazonMachineImageId=ami-test\nendpoint=" + ec2.getEndpoint() + "\n");
            Base.config.put("autotest.awsCredentialsFile", creds.toString());
            // no failsafe validation of the zombie's batch: that reports through reportCommitDebug.sh
            Base.config.put("devenv.branch.MAIN.autoTest", "false");
            TestRunner.setConfiguration(new TestRunnerLauncher());

            String zombie = ec2.addInstance("ami-test", "running").id;
            String live = ec2.addInstance("ami-test", "running").id;
            // The value is truncated to whole seconds, e.g. 1,700,000,123,456 ms becomes
            // 1,700,000,123,000, so it equals the stored batch times.
            long now = System.currentTimeMillis() / 1000 * 1000;   // batch times are whole seconds
            // 13 hours is past the lifespan; recent, one minute old, is within it.
            Date old = new Date(now - 13L * 3600 * 1000);   // lifespan: 12 hours
            Date recent = new Date(now - 60 * 1000);
            Date batch = new Date(now);
            for (Date start : new Date[] {old, recent, batch}) Harness.add("batchRun", "batchStartTime", start, "branch", "MAIN");
            Harness.add("awsInstances", "vpnKeyOrdinal", 1, "instanceId", zombie, "batchStartTime", old);
            Harness.add("awsInstances", "vpnKeyOrdinal", 2, "instanceId", live, "batchStartTime", recent);

            String launched = AwsHelper.launchAwsServer(1, batch);

            assertEquals("terminated", ec2.instances.get(zombie).state);
            assertEquals("running", ec2.instances.get(live).state);
            assertEquals("MQ==", ec2.instances.get(launched).userData);   // key ordinal 1, Base64
            assertEquals(launched, AwsInstancesDao.getAwsInstanceId(batch));
            assertEquals(launched, BatchRunDao.getAwsInstanceId(batch));
            assertEquals("zombie", BatchRunDao.getBatchProperty(old, "completionStatus"));
            List<?> rows = new DSRequest("awsInstances", "fetch").execute().getDataList();
            // The zombie's row is gone and the launched instance holds key 1, leaving the live and
            // launched rows.
            assertEquals(2, rows.size());
        } finally {
            // Config is restored even on failure, so later tests do not see the stub's credentials
            // or autoTest off.
            ec2.stop();
            Base.config.remove("autotest.awsCredentialsFile");
            Base.config.put("devenv.branch.MAIN.autoTest", "true");
        }
    }

    /** AwsZombie sleeps the lifespan less 30 minutes: here one second. */
    @Test
    void zombieSleepsThroughTheLifespanLessHalfAnHour() throws Exception {
        Path log = Files.createTempFile("zombie", ".log");
        // 30*60*1000 + 1000 = 1,801,000 ms, and less 30 minutes that leaves a one-second sleep.
        // Exit code 0 is expected.
        assertEquals(0, Harness.java(List.of(Harness.classpath()), Map.of("MAXIMUM_AWS_LIFESPAN", String.valueOf(30 * 60 * 1000 + 1000)),
            log, "com.belvenix.autotest.AwsZombie"));
        assertTrue(Files.readString(log).contains("*** Zombie Delay End ***"));
    }
}
