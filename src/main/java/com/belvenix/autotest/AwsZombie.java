/*
 * Sets up the runtime and a database-backed test-runner configuration, then sleeps for the
 * configured maximum AWS lifespan less thirty minutes, printing a marker before and after the
 * delay.
 */
package com.belvenix.autotest;

import com.belvenix.base.ISCInit;

public class AwsZombie {
    public static void main(String [] args) throws Exception {
        ISCInit.go(AwsHelper.class.getName());

        TestRunnerLauncher config = new TestRunnerLauncher();
        TestRunner.setConfiguration(config);
        config.initFileRoot();
        config.setStoreToDb(true);  // So that we can interact with the DB
        System.out.println("*** Zombie Delay Start ***");
        int maxSpan = config.getAwsMaximumLifespan();
        Thread.sleep(maxSpan - (30 * 60 * 1000));

        System.out.println("*** Zombie Delay End ***");
    }
}
