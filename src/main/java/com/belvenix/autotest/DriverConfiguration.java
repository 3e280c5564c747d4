/*
 * Declares the setter-only contract through which a test driver receives its settings: file roots,
 * HTTP target, browser and Selenium options, batch identity, email alerts and server logging. Most
 * setters take a value, but setNoEmail, setSaveMessages and setCaptureScreenshot take none, so
 * they can only switch a behaviour on.
 */
package com.belvenix.autotest;

import java.util.Date;

/**
 * No getters are declared here, so each implementation decides how the stored values are read
 * back.
 */
public interface DriverConfiguration {

    public void setFileRoot(String fileRoot);

    public void setTestRoot(String testRoot);

    public void setServerFileRoot(String serverFileRoot);

	public void setSeleniumTemplateFile(String seleniumTemplateFile);

	public void setUserExtensionsFile(String userExtensionsFile);

    public void setHttpTarget(String httpTarget);

    public void setHttpPort(int httpPort);

    public void setFiles(String[] jsFiles);

    public void setUserName(String userName);

    public void setBatchLog(String logFile);

    public void setBranch(String branch);

    public void setTimestamp(Date timeStamp);

    public void setBrowser(String browser);

    public void setBatchCommit(boolean batchCommit);

    public void setAlertEmail(String alertEmail);

    public void setRepeatEmail(String repeatEmail);

    public void setCcEmail(String mailTo);

    public void setSenderEmail(String senderEmail);
    
    public void setNoEmail();

    public void setMailHost(String mailHost);

    public void setMailSubject(String mailSubject);

    public void setMailTemplate(String mailTemplate);

    public void setSaveMessages();

    public void setServerLogMode(String logMode);

    public void setServerLogOutputMethod(String outputMethod);

    public void setCaptureScreenshot();

    public void setMaximizeBrowser(boolean maximizeBrowser);

    public void setSeleniumTimeout(int msec);
}
