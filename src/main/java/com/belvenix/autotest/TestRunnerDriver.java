/*
 * Runs the test launcher as a standalone driver: it performs initialization keyed to the
 * TestRunner class name, then launches with no arguments. Its overrides turn off log parsing, skip
 * the usual tests, and use the default mail subject but not the default mail addresses.
 * Commit-message extraction always yields null. Setting the batch commit also sets storing to the
 * database and stops automatic commit resolution.
 */
package com.belvenix.autotest;

import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;

import org.apache.commons.cli.CommandLine;

/**
 * This class is based on TestRunnerLauncher, but note that this is not derived
 * from TestRunner.
 */
public class TestRunnerDriver extends TestRunnerLauncher implements DriverConfiguration {
	private static Logger					log						= new Logger(TestRunnerDriver.class.getName());


	// cleared once the batch commit has been set explicitly
	private boolean				autoResolveCommit		= true;
	
	public TestRunnerDriver() throws Exception {
		super();
	}
	
	public void run() throws Exception {
		
		// The initialization must run before launch, since launching follows it in the same call.
		ISCInit.go(com.belvenix.autotest.TestRunner.class.getName());
		launch(null, null);
	}
	
	public static void main(String[] args) throws Exception {
		
		
		TestRunnerDriver testRunnerDriver = new TestRunnerDriver();
		testRunnerDriver.run();
	}
	
	@Override
	public void setBatchCommit(boolean batchCommit) {
		// storing to the database follows the commit setting
		super.setStoreToDb(batchCommit);
		super.setBatchCommit(batchCommit);
		// Once set explicitly, autoResolveCommit() returns false for the rest of this object's
		// life.
		autoResolveCommit = false;
	}

	protected TestRunnerDriver(CommandLine line) throws Exception {
		super(line);
	}

	@Override
	protected void setOptionsFromStdIn(CommandLine line) throws Exception {
		// A null command line leaves the batch log unset; only the "lp" option reads it from
		// standard input.
		if (line != null) {
			if (line.hasOption("lp")) {
				setBatchLog(Utils.getBatchLogFromSystemIn(null));
			}													
		}
	}
	
	@Override
	protected boolean canParseLog() {
		return false;
	}
	
	@Override
	protected boolean noUsualTests() {
		return true;
	}

	@Override
	protected boolean useDefaultMailSubject() {
		return true;
	}
		
	@Override
	protected boolean useDefaultMailAddresses() {
		return false;
	}

	@Override
	protected boolean autoResolveCommit() {
		return autoResolveCommit;
	}

	@Override
	protected String extractCommitMessage(String responseMsg) {
		return null;
	}

}
