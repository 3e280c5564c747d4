package com.belvenix.webdriver;

// Options controlling a Selenese test run.
public class SeleneseTestOptions {

    // Timeout for a test case run, in seconds.
    private Integer timeout;

    // Whether the browser window should be maximized.
    private boolean maximize;

    // Whether the autotest parameter is used.
    private boolean autotest;

    /**
     * Stored and returned as is; nothing in this class reads it.
     */
    private String showcase;

    // Reify builder; non-null means Reify mode.
    private String builder;

    // Skin to force through the URL.
    private String skin;

    /**
     * Stored and returned as is; nothing in this class reads it.
     */
    private String mappedId;

    // Should log messages be captured and processed on a per-test case run basis
    private boolean saveMessages;

    // What is the default server log mode (i.e. "debug", "info")
    private String serverLogMode;

    // Expand "${...}" variable references even where JavaScript is targeted.
    private boolean advancedVars;

    // Credentials added to the first page URL.
    private String username;
    /**
     * Kept as plain text and copied as is into the first page URL.
     */
    private String password;

    // Whether to add 'waitFor' actions for locators before commands.
    private boolean addWaitFor;

    // If true, then take snapshots, otherwise try to determine if. If null
    // then just determine via testcase status. If non-null and with a value
    // of "false" then just don't take screenshots.
    private Boolean screenshot;

    // When deploying to react stack app(s), then ?react=1 parameter must be passed etc.
    private boolean reactMode;

    // Google Maps API key passed in the URL.
    private String mapsAPIKey;

    // Modes of failure handling.
    private String onFailure; // stop, continue (i.e. loop around and run every command regardless), retry

    // Max retry attempts (i.e. how many times to run each command at most).
    private Integer maxRetries;

    // When retrying on failure, how long to wait (in milliseconds) between runs of commands.
    private Long retryDelay;

    /**
     * Everything starts unset: flags are false, objects are null, and the parser then falls back
     * to its own defaults.
     */
    public SeleneseTestOptions() {
    }

    public Integer getTimeout() {
        return timeout;
    }

    /**
     * Takes a primitive int so that reflective setting with Integer values finds this method.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean getMaximize() {
        return this.maximize;
    }

    public void setMaximize(boolean maximize) {
        this.maximize = maximize;
    }

    public boolean isAutoTest() {
        return autotest;
    }

    public void setAutoTest(boolean autoTest) {
        this.autotest = autoTest;
    }

    public String getShowcase() {
        return this.showcase;
    }

    public void setShowcase(String showcase) {
        this.showcase = showcase;
    }

    public String getBuilder() {
        return this.builder;
    }

    public void setBuilder(String builder) {
        this.builder = builder;
    }

    /**
     * Any non-null builder, even an empty one, turns on Reify mode.
     */
    public boolean isReify() {
        return this.builder != null;
    }

    public String getSkin() {
        return this.skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    /**
     * Any non-null skin is forced, so an empty string still adds the parameter.
     */
    public boolean forceSkin() {
        return this.skin != null;
    }

    public String getMappedId() {
        return this.mappedId;
    }

    public void setMappedId(String mappedId) {
        this.mappedId = mappedId;
    }

    public boolean getSaveMessages() {
        return this.saveMessages;
    }

    public void setSaveMessages(boolean saveMessages) {
        this.saveMessages = saveMessages;
    }

    public String getServerLogMode() {
        return this.serverLogMode;
    }

    public void setServerLogMode(String serverLogMode) {
        this.serverLogMode = serverLogMode;
    }

    public boolean getAdvancedVars() {
        return this.advancedVars;
    }

    public void setAdvancedVars(boolean advancedVars) {
        this.advancedVars = advancedVars;
    }

    public String getUserName() {
        return this.username;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getAddWaitFor() {
        return this.addWaitFor;
    }

    public void setAddWaitFor(boolean addWaitFor) {
        this.addWaitFor = addWaitFor;
    }

    public Boolean getScreenshot() {
        return this.screenshot;
    }

    public void setScreenshot(Boolean screenshot) {
        this.screenshot = screenshot;
    }

    public boolean isReactMode() {
        return this.reactMode;
    }

    public void setReactMode(boolean reactMode) {
        this.reactMode = reactMode;
    }

    /**
     * Presence means non-null, so an empty key is still passed in the URL.
     */
    public boolean hasMapsAPIKey() {
        return this.mapsAPIKey != null;
    }

    public String getMapsAPIKey() {
        return this.mapsAPIKey;
    }

    public void setMapsAPIKey(String mapsAPIKey) {
        this.mapsAPIKey = mapsAPIKey;
    }

    public String getOnFailure() {
        return this.onFailure;
    }

    public void setOnFailure(String onFailure) {
        this.onFailure = onFailure;
    }

    public Integer getMaxRetries() {
        return this.maxRetries;
    }

    /**
     * Takes Integer rather than int, so a reflective Integer value, which is converted to
     * int.class, will not match this setter.
     */
    public void setMaxRetries(Integer maxRetries) {
        this.maxRetries = maxRetries;
    }

    public Long getRetryDelay() {
        return this.retryDelay;
    }

    /**
     * Takes Long rather than long, so a reflective Long value, which is converted to long.class,
     * will not match this setter.
     */
    public void setRetryDelay(Long retryDelay) {
        this.retryDelay = retryDelay;
    }
}
