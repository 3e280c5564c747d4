/*
 * Holds the test runner's settings and resolves each value through a fixed order of sources. A
 * getter returns its instance field when a setter filled it. Otherwise getOptionValue finds the
 * row of the properties table whose name matches the getter, and tries that row's config file
 * entry, then its environment variable, then a default. The default can depend on an optional
 * ShowcaseSpecifier and on whether the file root is a dev environment. installOptionValues copies
 * command line options into the setters by reflection, and initFileRoot must settle fileRoot
 * before any path getter resolves relative paths.
 */
package com.belvenix.autotest;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jakarta.servlet.ServletContext;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;

/**
 * Test runner configuration.  Each value is taken from its instance setter if one
 * was called; otherwise from its config file entry, then its environment variable,
 * and finally from the property's default.  Command line options are applied
 * through the setters.
 */
public class TestRunnerConfiguration {

    /**
     * One static logger shared by the outer class and by the inner record classes, which use it to
     * report reflection failures.
     */
    private static Logger log = new Logger(TestRunnerConfiguration.class.getName());

    protected static final String DEFAULT_BROWSER = "*firefox";
    protected static final String USER_EXTENSIONS="tools/selenium/user-extensions.js";
    protected static final String SELENIUM_TEMPLATE="_internalSource/autotest/seleniumTestSuite.template";
    protected static final String MAIL_TEMPLATE = "_internalSource/mailTemplates/autotest.template";
    protected static final String DEFAULT_CC_EMAIL = "autotest_results@company.example";
    protected static final String SGWT_EXAMPLE_MAP_FILE = "../../sgwtgen/trunk/fmpp/src/examples.ftl";

    /**
     * Read once when the class loads: a non-numeric DEV_SGWT_HOSTED_MODE_PORT throws
     * NumberFormatException during class initialisation. getHttpPort uses this port in place of
     * the table default when the specifier is a SmartGWT runner.
     */
    protected static final int SGWT_RUNNER_HTTP_PORT =
                    (System.getenv("DEV_SGWT_HOSTED_MODE_PORT") != null) ?
                     Integer.parseInt(System.getenv("DEV_SGWT_HOSTED_MODE_PORT")) : 8888;

    /**
     * getOptionValue scans this table in order and takes the first row whose "get" + property name
     * equals the getter's name. The class of the classic default sets how text from the config
     * file or environment is parsed: Integer rows use parseInt, the one Double row uses
     * parseDouble for environment values, and every other row, including rows with no default, is
     * treated as a String.
     */
    protected final PropertyRecord properties[] = {
        // property                   environment          config               option  default values:
        //                            variable             file setting         name    classic, showcase, standalone
        new PropertyRecord  (  "HttpPort",           "SERVER_HTTP_PORT",    null,               "hp", 8080),
        new PropertyRecord  (  "HttpTarget",         "SERVER_HTTP_TARGET",  null,               "ht",     "localhost"),
        new PropertyRecord  (  "GwtDevPort",         "GWT_DEV_PORT",        null,               "gp",     0),
        new PropertyRecord  (  "TestRunnerTimeout",   "TESTRUNNER_TIMEOUT", null,               "ot",  60),
        new PropertyRecord  (  "SeleniumTimeout",     "SELENIUM_TIMEOUT",   null,               "st",  45),

        new PropertyRecord  (  "AwsLaunchDelay",      "DELAY_PER_AWS_LAUNCH", null,                       null, 300000),

        // 12 hours
        new PropertyRecord  (  "AwsMaximumLifespan",  "MAXIMUM_AWS_LIFESPAN", null,                       null,  43200000),
        // 4 hours
        new PropertyRecord  (  "JenkinsMaximumLifespan","MAXIMUM_JENKINS_LIFESPAN",   null,              null,  14400000),


        new PropertyRecord  (  "SmartGWTExampleMapFile","SGWT_EXAMPLE_MAP_FILE",null,                       null,  SGWT_EXAMPLE_MAP_FILE),

        new PropertyRecord  (  "SgwtRunnerClassSpan", "SGWTRUNNER_CLASS_SPAN", null,                       null,  10),

        new PropertyRecord  (  "FatalBatchError",     "FATAL_BATCH_ERROR",      null ,                     null),
        new PropertyRecord  (  "NightlyBuildOffset",  "NIGHTLY_BUILD_OFFSET",   null,                     null,  new Double(0)),
        new PropertyRecord  (  "BuildDate",           "BUILD_DATE",             null,                     null),
        new PropertyRecord  (  "Branch",              "DEV_BRANCH",   "autotest.branch",               "br", "MAIN"),
        new PropertyRecord  (  "Files",                null,          null,                            "f"),
        new PropertyRecord  (  "BatchLog",             null,          null,                           "lg"),
        new PropertyRecord  (  "UserName",             null,          "autotest.userName",            "un"),
        new PropertyRecord  (  "AlertEmail",           null,          "autotest.alertEmail",           "e"),
        new PropertyRecord  (  "RepeatEmail",          null,          "autotest.repeatEmail",         "re"),
        new PropertyRecord  (  "CcEmail",              null,          "autotest.ccEmail",             "cc", DEFAULT_CC_EMAIL),
        new PropertyRecord  (  "SenderEmail",          null,          "autotest.senderEmail",         "se"),
        new PropertyRecord  (  "NoEmail",              null,          null,                           "ne"),
        new PropertyRecord  (  "MailHost",             null,          "autotest.mailHost",             "m"),
        new PropertyRecord  (  "MailSubject",          null,          "autotest.mailSubject",         "ms", "[TestRunner Batch] "),
        new PropertyRecord  (  "Browser",              null,          "autotest.browser",              "b", DEFAULT_BROWSER),
        new PropertyRecord  (  "Timestamp",            null,          null,                            "t"),
        new PropertyRecord  (  "BatchCommit",          null,          null,                            "c", false),

        new PropertyRecord  (  "FileRoot",             null,          null,                            "fr"),
        new PropertyRecord  (  "SaveMessages",         null,          null,                           "sm"),
        new PropertyRecord  (  "CaptureScreenshot",    null,          null,                           "cs"),
        new PropertyRecord  (  "MaximizeBrowser",      null,          null,                            "x", false),
        new PropertyRecord  (  "ServerLogMode",        null,          null,                           "vm", "some"),
        new PropertyRecord  (  "ServerLogOutputMethod",null,          null,                           "vo", "email"),
        new PropertyRecord  (  "HistoryDepth",         null,          null,                           "hd", 0),

        new SuiteSpecificPropertyRecord  (  "ShowcaseFile",     "SHOWCASE_FILE",  null,                      null,    "DefaultShowcaseFile"),
        new SuiteSpecificPropertyRecord  (  "ServerFileRoot",   "SERVER_FILE_ROOT",null,                     "sr",    "DefaultShowcaseRoot"),

        new PropertyRecord  (  "BatchRunDS",   null,     "autotest.batchRunDS",     null,        "batchRun"),
        new PropertyRecord  (  "TestResultDS", null,     "autotest.testResultDS",   null,        "testResult"),

        new PropertyRecord  (  "MailTemplate", null,              "autotest.mailTemplate",            "mt",
        		MAIL_TEMPLATE, MAIL_TEMPLATE, "mailTemplates/batchReport.template"),

        new PropertyRecord  (  "TestRoot",       "TESTRUNNER_TEST_ROOT",  "autotest.testRoot",            "tr", "isomorphic/QA",
                               "isomorphic/system/reference/inlineExamples", "tests"),
        new PropertyRecord  (  "SeleniumTemplateFile",  "SELENIUM_TEMPLATE_FILE", "selenium.templateFile",    null,SELENIUM_TEMPLATE,SELENIUM_TEMPLATE, "tools/selenium/testSuite.template"),
        new PropertyRecord  (  "UserExtensionsFile",     "USER_EXTENSIONS_FILE",  "selenium.userExtensionsFile", null,USER_EXTENSIONS,USER_EXTENSIONS,USER_EXTENSIONS)
    };

    /**
     * Base directory for resolving relative paths. It is null until setFileRoot or initFileRoot
     * fills it.
     */
    private String fileRoot;
    private String testRoot;
    /**
     * A value of zero or below counts as unset, so the getters fall back to the table.
     */
    private int testRunnerTimeout,           seleniumTimeout;
    private String fileList,                 showcaseFile,
                   serverFileRoot,           mailSubject,
                   mailTemplate;
    /**
     * Zero means unset. getGwtDevPort and getHttpPort consult the table only while these stay
     * zero.
     */
    private int    gwtDevModePort,           seleniumHttpPort;
    private String seleniumHttpTarget;
    /**
     * fileRootIsDevEnv is set only by initFileRoot and never cleared.
     * PropertyRecord.getDefaultValue reads it to choose between the standalone default and the
     * other defaults.
     */
    private boolean saveMessages, fileRootIsDevEnv, captureScreenshot;
    private String  serverLogOutputMethod, serverLogMode;
    private int     historyDepth;
    private String  userExtensionsFile;
    private String  seleniumTemplateFile;
    private String  excludedTestFilePrefix;
    private String smartGwtExampleMapFile;

    /**
     * One row of the lookup table. It holds the getter suffix, an optional environment variable,
     * an optional config path, an optional command line short name, and up to three defaults. The
     * class is an inner class, so it can read the outer instance's fileRootIsDevEnv.
     */
    public class PropertyRecord {
        String propertyName,       envVariable,
               configName,         optionName;
        Object classicDefaultValue,
               showcaseDefaultValue,
               standAloneDefaultValue;

        /**
         * Each longer constructor calls the next shorter one and then sets one more default.
         * Defaults left out stay null, so a row built with one default has a null showcase
         * default.
         */
        PropertyRecord(String pn,  String ev,
                       String cn,  String on)                                 { propertyName = pn;  envVariable = ev;
                                                                                configName = cn;    optionName = on;   }

        PropertyRecord(String pn, String ev,
                       String cn,  String on, Object av)                      { this(pn,ev,cn,on);
                                                                                classicDefaultValue = av; }

        PropertyRecord(String pn, String ev,
                       String cn,  String on,
                       Object defaultOptionVal,      Object oss)              { this(pn,ev,cn,on,defaultOptionVal);
                                                                                showcaseDefaultValue = oss; }

        PropertyRecord(String pn,    String ev,
                       String cn,    String on,
                       Object cdOptionVal, Object oss,  Object savv)          { this(pn,ev,cn,on,cdOptionVal,oss);
                                                                                standAloneDefaultValue = savv; }

        // the standalone default applies only when the file root is not a dev environment
        Object getDefaultValue(ShowcaseSpecifier showcaseSpecifier) {
            // Example with TestRoot: when not a dev environment, the standalone default "tests"
            // wins. In a dev environment, a non-null specifier gives
            // "isomorphic/system/reference/inlineExamples" and a null one gives "isomorphic/QA".
            // Rows with only a classic default return null whenever a specifier is given.
            if( standAloneDefaultValue == null || fileRootIsDevEnv )
                return showcaseSpecifier != null ? showcaseDefaultValue
                                                 : classicDefaultValue;
            else
                return standAloneDefaultValue;
        }
    }

    /**
     * A row whose default comes from the ShowcaseSpecifier rather than from fixed values. The
     * fifth constructor argument names a getter suffix on the specifier, not a default value.
     */
    public class SuiteSpecificPropertyRecord extends PropertyRecord {
        String showcaseMethod;

        SuiteSpecificPropertyRecord(String pn, String  ev,
                                    String cn, String  on, String showcaseMethod) {
            super(pn,ev,cn,on); this.showcaseMethod = showcaseMethod;              }

        /**
         * For ServerFileRoot this calls getDefaultShowcaseRoot on the specifier. Any exception,
         * including the NullPointerException from a null specifier, is logged and yields null.
         */
        Object getDefaultValue(ShowcaseSpecifier showcaseSpecifier) {
            try {
                // getDeclaredMethod sees only methods declared on the specifier's runtime class,
                // not inherited ones, and it takes no arguments.
                Method m = showcaseSpecifier.getClass().getDeclaredMethod("get" + showcaseMethod);
                return m.invoke(showcaseSpecifier);
            } catch (Exception e) {
                log.error("Exception hit trying to call ShowcaseSpecifier method " + showcaseMethod + ": " + e);
                return null;
            }
        }
    }

    public void setTestRunnerTimeout(int n)                  { testRunnerTimeout = n;                  }
    public void setSeleniumTimeout(int n)                    { seleniumTimeout = n;                    }
    /**
     * The name from Utils.getCurrentMethodName is matched against "get" + propertyName, so this
     * reaches the TestRunnerTimeout row: the TESTRUNNER_TIMEOUT environment variable, else 60. The
     * cast unboxes, so a null result would throw.
     */
    public int getTestRunnerTimeout()                        { return (testRunnerTimeout > 0)
                                                                             ? testRunnerTimeout
                                                                             : (Integer)getOptionValue(Utils.getCurrentMethodName()); }
    public int getSeleniumTimeout()                          { return (seleniumTimeout > 0)
                                                                             ? seleniumTimeout
                                                                             : (Integer)getOptionValue(Utils.getCurrentMethodName()); }

    public void setGwtDevPort(int port)                      { gwtDevModePort = port;                  }
    /**
     * With no setter call, this reads GWT_DEV_PORT, else the default 0, which getGwtDevArgument
     * treats as "no dev mode".
     */
    public int getGwtDevPort()                               { return (gwtDevModePort != 0) ? gwtDevModePort
                                                                                            : (Integer)getOptionValue(Utils.getCurrentMethodName()); }
    /**
     * Example: a port of 9997 gives "gwt.codesvr=localhost:9997". A port of 0 gives an empty
     * string, so callers can append the result unconditionally.
     */
    public String getGwtDevArgument()                        { int port = getGwtDevPort(); return (port == 0) ? "" : "gwt.codesvr=localhost:" + port; }

    public void setHttpTarget(String target)                 { seleniumHttpTarget = target;            }
    /**
     * A null field falls back to SERVER_HTTP_TARGET, else "localhost".
     */
    public String getHttpTarget()                            { return (seleniumHttpTarget != null) ? seleniumHttpTarget
                                                                               : (String)getOptionValue(Utils.getCurrentMethodName()); }

    public void setHttpPort(int port)                        { seleniumHttpPort = port;                }
    /**
     * Order of precedence: a non-zero setter value, then SERVER_HTTP_PORT. After that comes the
     * default: 8080 normally, or SGWT_RUNNER_HTTP_PORT (8888 unless overridden) when the specifier
     * is a SmartGWT runner.
     */
    public int getHttpPort(ShowcaseSpecifier specifier)
                                                             { if (seleniumHttpPort != 0) return seleniumHttpPort;
                                                               // A null specifier counts as a non-SmartGWT run, so
                                                               // the ordinary table default applies.
                                                               boolean sgwtOverride = specifier != null ?
                                                                                 specifier.isSmartGWTRunner() : false;
                                                               return (Integer)getOptionValue(Utils.getCurrentMethodName(), null, sgwtOverride, new Integer(SGWT_RUNNER_HTTP_PORT)); }
    protected String getHttpBaseURL(ShowcaseSpecifier suiteSpecifier)
                                                             { return "http://" + getHttpTarget() + ":" + getHttpPort(suiteSpecifier)
                                                                  + getServerFileRoot(suiteSpecifier); }

    /**
     * Stores the array as one space-separated string, for example {"a.js","b.js"} becomes "a.js
     * b.js", matching the single-string form of the setter.
     */
    public void setFiles(String[] fileArray)                 { fileList = StringUtils.join(fileArray," "); }
    public void setFiles(String fileList)                    { this.fileList = fileList;               }
    /**
     * The Files row has no environment variable, config entry or default, so without a setter call
     * this returns null.
     */
    protected String getFiles()                              { return (fileList != null)    ? fileList
                                                                                            : (String)getOptionValue(Utils.getCurrentMethodName()); }

    public void setShowcaseFile(String filePath)             { showcaseFile = filePath;                }
    /**
     * With no specifier the three-argument lookup returns "" in place of the suite default, unless
     * SHOWCASE_FILE is set. With a specifier the default comes from its getDefaultShowcaseFile.
     */
    public String getShowcaseFile(ShowcaseSpecifier sSpecifier)
                                                             { return (showcaseFile != null) ? showcaseFile
                                                                                             : (String)getOptionValue(Utils.getCurrentMethodName(), sSpecifier, ""); }
    public void setServerFileRoot(String path)               { serverFileRoot = path;                  }
    /**
     * Example: "isomorphic" becomes "/isomorphic/", "/a//" becomes "/a/", and the empty string
     * returned for a null specifier becomes "/".
     */
    public String getServerFileRoot(ShowcaseSpecifier sSpecifier) {
                     String path = serverFileRoot != null    ? serverFileRoot
                                                             : (String)getOptionValue(Utils.getCurrentMethodName(), sSpecifier, "");
                     // ensure a leading slash and exactly one trailing slash
                     return path.replaceFirst("^([^/])","/$1").replaceFirst("(/)*$","/"); }
    public void setSmartGWTExampleMapFile(String path)       { smartGwtExampleMapFile = path;          }
    /**
     * The default is a path relative to the working directory, so getPathRelativeToFileRoot
     * prefixes it with fileRoot.
     */
    public String getSmartGWTExampleMapFile()                { String p = smartGwtExampleMapFile != null ? smartGwtExampleMapFile
                                                                                           : (String)getOptionValue(Utils.getCurrentMethodName());
                                                               return getPathRelativeToFileRoot(p);     }
    public void setSeleniumTemplateFile(String path)         { seleniumTemplateFile = path;            }
    /**
     * Source order is setter, then SELENIUM_TEMPLATE_FILE, then the selenium.templateFile config
     * entry. The standalone default applies only outside a dev environment; the result is resolved
     * against fileRoot.
     */
    public String getSeleniumTemplateFile()
    { String path = seleniumTemplateFile != null ? seleniumTemplateFile : (String)getOptionValue(Utils.getCurrentMethodName());
      return getPathRelativeToFileRoot(path);
    }

    public void setUserExtensionsFile(String path)           { userExtensionsFile = path;              }
    public String getUserExtensionsFile()                    { String p = userExtensionsFile != null ? userExtensionsFile
                                                                          : (String)getOptionValue(Utils.getCurrentMethodName());
                                                               return getPathRelativeToFileRoot(p);     }
    // resolves relative paths against fileRoot; bare file names are searched for below fileRoot if not found
    protected String getPathRelativeToFileRoot(String path)
    { if( DataTools.pathIsRelative(path) ){
        // A bare name with no directory part is tried against the working directory first, through
        // File.exists. Only when that file is absent is fileRoot searched.
        if( Utils.isUnqualifiedFilename(path) ){
          File                  f       = new File(path);
          if(                         !f.exists() ){
            List<String> fileNameList;
            // The name is appended to ".*" as a regular expression, so its dots match any
            // character. The first hit is used; with no hit the bare name is returned unchanged.
            fileNameList                = ISCFile.find(this.fileRoot, true, ".*" + path);
            if(                  fileNameList != null && fileNameList.size() > 0)     path = fileNameList.get(0);
      } } else{
                                                         // A relative path that has directories is joined to
                                                         // fileRoot. If fileRoot is still null, the result
                                                         // starts with "null/", so initFileRoot or
                                                         // setFileRoot must run first.
                                                         path = this.fileRoot + "/" + path;
      }
    }
    // Strips every trailing slash. For example, fileRoot "/work" and "tests/" give "/work/tests".
    return path != null ? path.replaceFirst("(/)*$","") : null; }
    /**
     * Settles fileRoot from an explicit setting, the config webRoot, or the working directory, and
     * records whether this is a dev environment. An explicit setFileRoot call made before this
     * keeps priority.
     */
    protected void          initFileRoot()
    { ServletContext          servletContext;
      servletContext                      = ISCFile.servletContext;
      // Only logs a warning; the servlet context does not affect which root is chosen.
      if(                                 servletContext != null)
                                                           log.warn("Danger - ServletContext detected as " + servletContext);
      // The webRoot config value decides the branch: the two container tokens select the working
      // directory, and any other value is used as the root.
      String                  webRoot     = Config.getGlobal().getPath("webRoot");
      log.info(                                  "Detected webRoot as " + webRoot);
      if(                                 this.fileRoot  != null)
                                                           log.info("Detected fileRoot as " + this.fileRoot);
      // In container mode (webRoot still a container token, no container here) the working
      // directory stands in for fileRoot. It is also registered as the fallback root for file lookups.
      if(                     "__USE_CONTAINER__".equals(webRoot) || "__AUTODETECT__".equals(webRoot) )
      { if(                               this.fileRoot == null)
        { this.fileRoot                   = ISCFile.canonicalizePath(System.getProperty("user.dir"));
                                                           log.info("Setting fileRoot to current working directory " + this.fileRoot);
        }
        ISCFile.setFallBackRootDir(       this.fileRoot);
                                                           log.info("Setting container fallback root directory to " + this.fileRoot);
      }
      else
      { if(                               this.fileRoot == null){ this.fileRoot = webRoot;
                                                           log.info("Setting fileRoot to webRoot");
        }                          else if( !this.fileRoot.equals(webRoot) )
                                                           log.warn("Both fileRoot and webRoot are set, but they are" +
                                                                " different! You may be able to modify server.properties" +
                                                                " to change webRoot.");
        // Only the presence of HAVE_DEVENV matters, not its value, and it is checked only outside
        // container mode. Once set, standalone table defaults are no longer used.
        if (System.getenv("HAVE_DEVENV") != null)
        {
          fileRootIsDevEnv = true;
        }
      }
    }
    public void setFileRoot(String path)                     { this.fileRoot = path;                   }
    protected String getFileRoot()                           { return fileRoot;                        }
    public void setTestRoot(String path)                     { this.testRoot = path;                   }
    /**
     * The TestRoot row may use any of its three defaults, so both the specifier and
     * fileRootIsDevEnv shape the result before it is resolved against fileRoot.
     */
    protected String        getTestRoot(ShowcaseSpecifier s) { String p = this.testRoot != null ? this.testRoot
                                                                                               : (String)getOptionValue(Utils.getCurrentMethodName(), s);
                                                               return getPathRelativeToFileRoot(p);          }

    /**
     * Reads SGWTRUNNER_CLASS_SPAN as an int, else the default 10. A non-numeric value throws
     * NumberFormatException.
     */
    protected int           getSgwtRunnerClassSpan()          { return (Integer)getOptionValue(Utils.getCurrentMethodName());    }

    /**
     * There is no default, so this returns null unless FATAL_BATCH_ERROR is set.
     */
    protected String getFatalBatchError (){ return (String)getOptionValue(Utils.getCurrentMethodName());    }
    /**
     * The only Double row: the environment text goes through parseDouble, else the default is 0.0.
     */
    protected Double        getNightlyBuildOffset()           { return (Double )getOptionValue(Utils.getCurrentMethodName());    }
    protected String        getBuildDate()                    { return (String )getOptionValue(Utils.getCurrentMethodName());    }

    /**
     * These three read their environment variable as an int, else the table defaults. Each
     * unboxes, so a value that does not parse throws rather than falling back.
     */
    protected int getAwsLaunchDelay()                         { return (Integer  )getOptionValue(Utils.getCurrentMethodName()); }
    protected int getAwsMaximumLifespan()                     { return (Integer  ) getOptionValue(Utils.getCurrentMethodName()); }
    protected int getJenkinsMaximumLifespan()                 { return (Integer  ) getOptionValue(Utils.getCurrentMethodName()); }

    /**
     * The names come from the config entries autotest.batchRunDS and autotest.testResultDS, else
     * "batchRun" and "testResult".
     */
    public String getBatchRunDS()                             { return (String )getOptionValue(Utils.getCurrentMethodName());    }
    public String getTestResultDS()                           { return (String )getOptionValue(Utils.getCurrentMethodName());    }


    public void     setMailSubject(String s)                  { mailSubject = s;                        }
    /**
     * Because useDefaultMailSubject returns false here, the lookup takes the override path with a
     * null override. Without the autotest.mailSubject config entry the result is null, not
     * "[TestRunner Batch] ". An override returning true would bring back the table default.
     */
    protected String getMailSubject()                         { return mailSubject != null ? mailSubject : (String)getOptionValue(Utils.getCurrentMethodName(), null,
                                                                                                                                  !useDefaultMailSubject(), null);  }
    public void setMailTemplate(String path)
                                                             { this.mailTemplate = path;               }
    /**
     * Source order is setter, then the autotest.mailTemplate config entry, then a default. The
     * last default applies only outside a dev environment, and the result is resolved against
     * fileRoot.
     */
    protected String getMailTemplate()
    { String path = this.mailTemplate != null ? this.mailTemplate : (String)getOptionValue(Utils.getCurrentMethodName());
      return getPathRelativeToFileRoot(path);
    }

    /**
     * The flag is one-way: it can be turned on but never reset. It has the no-argument setter
     * shape that installOptionValues falls back to.
     */
    public void     setSaveMessages()                         { saveMessages = true;                    }
    protected boolean shouldSaveMessages()                    { return  saveMessages;                   }

    public void     setServerLogMode(String s)                { serverLogMode = s;                      }
    /**
     * Only "none", in any letter case, turns saving off. The default "some", or any other value,
     * keeps it on.
     */
    protected boolean shouldSaveServerLogs()                  { return !"none".equalsIgnoreCase(getServerLogMode()); }
    protected String  getServerLogMode()                      { return serverLogMode != null
                                                                                      ? serverLogMode
                                                                                      : (String)getOptionValue(Utils.getCurrentMethodName());
                                                                                                          }
    public void     setServerLogOutputMethod(String s)        { serverLogOutputMethod = s;              }
    /**
     * With the default "email" this is true and shouldCommitServerLogs is false. "both" makes both
     * true.
     */
    protected boolean shouldEmailServerLogs()                 { String outputMethod = getServerLogOutputMethod();
                                                                return "email".equalsIgnoreCase(outputMethod) ||
                                                                         "both".equalsIgnoreCase(outputMethod);
                                                                                                          }
    public boolean  shouldCommitServerLogs()                  { String outputMethod = getServerLogOutputMethod();
                                                                return "datasource".equalsIgnoreCase(outputMethod) ||
                                                                         "both".equalsIgnoreCase(outputMethod);
                                                                                                          }
    protected String  getServerLogOutputMethod()              { return serverLogOutputMethod != null
                                                                                             ? serverLogOutputMethod
                                                                                             : (String)getOptionValue(Utils.getCurrentMethodName());
                                                                                                          }
    public void     setCaptureScreenshot()                    {  captureScreenshot = true;                   }
    protected boolean shouldCaptureScreenshot()               {  return captureScreenshot;                   }

    /**
     * The getter returns the field directly, so the HistoryDepth table default of 0 is reached
     * only through the field's own initial value.
     */
    public void     setHistoryDepth(int historyDepth)         {this.historyDepth = historyDepth;}
    protected int   getHistoryDepth()                         { return historyDepth;                   }

    /**
     * Both return fixed values here; subclasses can override them. useDefaultMailSubject steers
     * getMailSubject.
     */
    protected boolean canParseLog()                           { return true;                            }
    protected boolean useDefaultMailSubject()                 { return false;                           }

    /**
     * These overloads fill in the defaults. With no specifier and useInstanceDefault false, a row
     * falls back to its classic or standalone default.
     */
    protected Object getOptionValue(String methodName)        { return getOptionValue(methodName, null);        }
    protected Object getOptionValue(String methodName, ShowcaseSpecifier templateSpecifier)
                                                              { return getOptionValue(methodName, templateSpecifier, false, null);  }
    /**
     * useInstanceDefault is true exactly when the specifier is null, so a caller without a
     * specifier receives returnInSuiteCase in place of the suite-specific default.
     */
    protected Object getOptionValue(String methodName, ShowcaseSpecifier templateSpecifier, Object returnInSuiteCase)
                                                              { return getOptionValue(methodName, templateSpecifier, templateSpecifier == null, returnInSuiteCase); }

    // looks up the property for a getter: config file entry, then environment variable, then default
    // (or defaultOverrideValue when useInstanceDefault is set)
    protected Object getOptionValue(String  methodName,
                                    ShowcaseSpecifier showcaseSpecifier,
                                    boolean useInstanceDefault,
                                    Object  defaultOverrideValue)
    { Config config = Config.getGlobal();
      // Stops at the first matching row; a name with no row falls through to null.
      for (int i = 0; i < properties.length; i++) {
        PropertyRecord property   =     properties[i];
        if (!methodName.equals("get" + property.propertyName)) continue;
        // Only the classic default's class decides the parsing; showcase and standalone defaults
        // play no part.
        boolean       isDouble    = property.classicDefaultValue instanceof Double,
                      isInt       = property.classicDefaultValue instanceof Integer;
        String        configName;
        // A config entry wins over the environment. Integer rows parse it, and all other rows pass
        // the text through ISCFile.replaceUnresolvedContainer.
        if ((configName = property.configName) != null) {
          String      configSetting;
          if ((configSetting = config.getPath(configName)) != null)
            return  isInt             ? Integer.parseInt(configSetting)
                                      : ISCFile.replaceUnresolvedContainer(configSetting);
        }

        String  environmentVariable;
        // Example for HttpTarget: it has no config entry, so SERVER_HTTP_TARGET is returned as
        // text when set.
        if ((environmentVariable = property.envVariable) != null)
          if ((environmentVariable = System.getenv(environmentVariable)) != null)
            return     isDouble      ? Double .parseDouble(environmentVariable)
                              : (isInt ? Integer.parseInt(environmentVariable)
                                       :                  environmentVariable);

        // Reached only when neither source gave a value. The per-record default rules apply unless
        // the caller asked for its own override.
        return !useInstanceDefault ? property.getDefaultValue(showcaseSpecifier)
                                   : defaultOverrideValue;
      }
      return null;
    }

    /**
     * Applies each table row that has a short option name and is present on the command line,
     * calling the matching "set" + property name method on TestRunnerLauncher.
     */
    protected void installOptionValues(CommandLine cmd)
    {
      for (int i = 0; i < properties.length; i++) { PropertyRecord property   =
                                                        properties[i];        if (property.optionName  == null) continue;
        // The "n" prefix gives the negated form of an option; for example "x" becomes "nx".
        String  defaultOptionName = property.optionName,
                flaggedOptionName = "n"                 + property.optionName;
        Object   defaultOptionVal = property.classicDefaultValue;
        // An absent classic default means the setter is looked up with a String parameter, and the
        // option text is passed unchanged.
        boolean              isInt= property.classicDefaultValue instanceof Integer,
                              isBool= property.classicDefaultValue instanceof Boolean;
        try {                         Class argClass;
          // the negated form of an option only applies to boolean properties
          if(cmd.hasOption(defaultOptionName) ||
            (cmd.hasOption(flaggedOptionName) && isBool))
          {           Method setMethod=
                       MethodUtils.getMatchingAccessibleMethod(TestRunnerLauncher.class, "set" + property.propertyName
                          , new Class[] {
                       (    argClass = defaultOptionVal != null ? defaultOptionVal.getClass() : String.class)
                                        });      if (setMethod != null) {String argument = cmd.getOptionValue(defaultOptionName);
                                                     // Example for MaximizeBrowser: "-x" invokes the
                                                     // setter with true, while "-nx" alone invokes it
                                                     // with false, because the value is whether the plain
                                                     // option is present.
                                                     if (isInt)  setMethod.invoke(this, Integer.parseInt(argument));
                                                else if (isBool) setMethod.invoke(this, cmd.hasOption(defaultOptionName));
                                                else             setMethod.invoke(this, argument);               }
                                                 else
            { // fall back to a no-argument setter
              // Used when no typed setter exists, as for SaveMessages and CaptureScreenshot: their
              // rows have no default, so a String setter is sought first.
              setMethod=MethodUtils.getMatchingAccessibleMethod(TestRunnerLauncher.class, "set" + property.propertyName, new Class[0]);
              setMethod.invoke(this);
        } } }
        catch(Exception e){ log.error("Exception hit trying to apply option " + defaultOptionName + ": " + e);
                            // The first failure ends the whole pass, so rows later in the table
                            // are left unapplied.
                            return; }
      }
    }
    /**
     * Linear search by exact property name. It returns the first match, or null when no row has
     * that name.
     */
    protected PropertyRecord getPropertyRecord(String propertyName)
    { for (int i = 0; i < properties.length; i++)
        if   ( propertyName.equals(  properties[i].propertyName))
                                          return properties[i];
      return                                            null;
    }
    /**
     * The short names here match optionName entries in the table, which is how installOptionValues
     * and filterAndAddOptions find these options.
     */
    protected static void addOptions(Options options) {
      options.addOption("fr", "file-root", true, "Sets absolute path to file" +
          " root directory; defaults to current working directory");
      options.addOption("tr", "test-root", true, "Sets selenium test" +
          " script root directory");
      options.addOption("sr", "server-root", true, "Sets root directory" +
          " relative to web server base URL for selenium commands");
      options.addOption("st", "selenium-timeout", true, "Sets selenium timeout" +
          " in seconds");
      options.addOption("ot", "original-timeout", true, "Sets original test" +
          " suite timeout in seconds");
      options.addOption("ht", "http-target", true, "Hostname/IP address" +
          " of the HTTP target webserver for Selenium open commands");
      options.addOption("hp", "http-port", true, "Specifies the HTTP port to use" +
          " on the target for Selenium open commands");
      options.addOption("f", "files", true, "Test scripts to run, specified as" +
          " quoted list of filenames or relative filename paths (from test root)," +
          " separated by whitespace");
    }
    /**
     * Builds a new option set holding only the options whose table rows have a setter on
     * interfaceClass, plus the help option.
     */
    protected static Options filterAndAddOptions(Options options,
                                                 Class interfaceClass) {
        // The table belongs to each instance, so a throwaway instance is built just to read it.
        TestRunnerConfiguration trc = new TestRunnerConfiguration();
        Collection<Option> optionCollection = options.getOptions();
        Options filteredOptions = new Options();
        Method[] methods = interfaceClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            PropertyRecord pr = null;
            // Drops the first three characters of the method name, so "setHttpPort" becomes
            // "HttpPort" for matching against the table.
            String propertyName = methods[i].getName().substring(3);
            for (int j = 0; j < trc.properties.length; j++) {
                pr = trc.properties[j];
                if (propertyName.equals(pr.propertyName)) {
                    break;
                }
            }

            Class[] parameterClasses = methods[i].getParameterTypes();
            // A negated option is copied only when the method takes a primitive boolean first
            // parameter.
            boolean flaggedOption = parameterClasses.length > 0 &&
                             parameterClasses[0] == Boolean.TYPE;
            if (pr == null) {
                continue;
            } else {
                Iterator optionIter = optionCollection.iterator();
                while (optionIter.hasNext()) {
                    Option option = (Option)optionIter.next();
                    String defaultOptionName = pr.optionName;
                    String negatedOptionName = "n" + pr.optionName;
                    // Every option in the source set is compared, so both the plain and the
                    // negated form of one row can be copied.
                    if (option.getOpt().equals(defaultOptionName) ||
                            (option.getOpt().equals(negatedOptionName) &&
                             flaggedOption)) {
                        filteredOptions.addOption(option);
                    }
                }
            }
        }
        // The help option "h" is added regardless of interfaceClass.
        filteredOptions.addOption(options.getOption("h"));
        return filteredOptions;
    }
}
