/*
 * Builds and emails the nightly build status report. main parses a required email option into a
 * TestRunnerLauncher, registers it as TestRunner's shared configuration, and sets up the mail host
 * and template. It then adds a BranchSummary to the static branches list for each branch whose
 * configuration enables autoTest. sendReport reads that same shared configuration back and renders
 * the list into an HTML message, so it depends on main having run first.
 */
package com.belvenix.autotest;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.devenv.DevUtil;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.Message;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class BatchReporter {

    private static Logger log = new Logger(BatchReporter.class.getName());

	/**
	 * Filled by main in the order DevUtil.branchesDescending returns branches, then handed to the
	 * mail template under the key branches. Being static, it keeps whatever was appended by
	 * earlier calls.
	 */
	private static List<BranchSummary> branches = new LinkedList<BranchSummary>();
    
    
    public static void main(String[] args) throws Exception {
        ISCInit.go(BatchReporter.class.getName());
        
        CommandLineParser parser = new DefaultParser();
        Options options = new Options();

        Option emailOption = new Option( 
        		"e", "email", true, "Recipient(s) to email" );
        emailOption.setRequired(true);
        options.addOption(emailOption);

        TestRunnerLauncher config = new TestRunnerLauncher();
        CommandLine line = null;
        
        try {
        	line = parser.parse( options, args );
        	
        	// Registered here so that sendReport can later fetch this same launcher through
        	// TestRunner.getConfiguration.
        	TestRunner.setConfiguration(config);

        	config.installOptionValues(line);
            config.initFileRoot();
        } catch (MissingOptionException moe) {
            Utils.outputHelp(
                "batchReporter [OPT1] [ARG1] [OPT2] [ARG2] ...", options, 
                moe.getMessage());
            System.exit(5);
        }  
        config.setMailHost(Config.getGlobal().getString("autotest.mailHost", "mailhost.example"));
        config.setMailTemplate("_internalSource/mailTemplates/nightlyBuildStatus.template");
        config.configureMailHost();
                		

        Iterator i = DevUtil.branchesDescending().iterator();         
        while (i.hasNext()) {
            String branch = (String)i.next();
            DataTypeMap branchConf = DevUtil.branchConf(branch);
            // Branches whose autoTest flag is unset default to false and are left out of the
            // report. The threshold falls back to 0.9, and the version number string becomes the
            // BranchSummary title.
            if (branchConf.getBoolean("autoTest", false)) {
                String sgwtVersionNumberString = 
                    branchConf.getString("sgwtVersionNumber");
                double autoTestThresholdForNightlyBuild =
                    branchConf.getDouble("autoTestThresholdForNightlyBuild", 0.9);
                branches.add(new BranchSummary(
                    branch, sgwtVersionNumberString,
                    autoTestThresholdForNightlyBuild));
            }
        }
        
        sendReport();
	}

    public static void sendReport() throws Exception {
    	TestRunnerLauncher launcher = (TestRunnerLauncher) TestRunner.getConfiguration();
    	TemplatedMailMessage msg = new TemplatedMailMessage();
    	
        msg.setFrom("packager@mailhost.example");
        msg.addRecipients(launcher.getAlertEmail(), Message.RecipientType.TO);
        
        
        Calendar calendar = Calendar.getInstance();
        DecimalFormat decimal = new DecimalFormat("00");
        // Calendar.MONTH counts from zero, hence the +1. The 00 pattern pads month and day to two
        // digits, so month index 3 is shown as 04.
        msg.setSubject("Nightly Build Status " + calendar.get(Calendar.YEAR) + "." + 
        		                                 decimal.format(calendar.get(Calendar.MONTH) + 1) + "." + 
        		                                 decimal.format(calendar.get(Calendar.DAY_OF_MONTH)));
        msg.addHeader("Content-Type", "text/html");
        Map<String,Object> dataMap = new HashMap<String,Object>();
    	dataMap.put("branches", branches);
    	msg.setContextMap(dataMap);
        String mailTemplate = launcher.getMailTemplate();
        msg.setTemplateFile(mailTemplate);
    	msg.buildMessage(dataMap, mailTemplate);
        // A send failure is logged and printed but not rethrown, so the run ends normally even
        // when no mail goes out.
        try {
        	msg.send();
        } catch (Exception e) {
        	log.warn(e);
        	e.printStackTrace();
        }
    }
}
