-- Tables of the test harness's DataSources (ds/*.ds.xml), created when the database opens
-- (the INIT of sql.autotest.driver.url in server.properties).
CREATE TABLE IF NOT EXISTS batchRun (
    batchStartTime TIMESTAMP(3) PRIMARY KEY,
    userName VARCHAR(255),
    branch VARCHAR(255),
    modifiedFiles CLOB,
    log CLOB,
    smartClientState VARCHAR(10),
    smartGwtLgplState VARCHAR(10),
    smartGwtEeState VARCHAR(10),
    smartGwtRunnerState VARCHAR(10),
    standAloneState VARCHAR(10),
    completionStatus VARCHAR(255),
    validated TIMESTAMP(3),
    history TIMESTAMP(3),
    batchEndTime TIMESTAMP(3),
    instanceId VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS testResult (
    batchStartTime TIMESTAMP(3) NOT NULL,
    testFile VARCHAR(1000) NOT NULL,
    testNumber INT DEFAULT 1 NOT NULL,
    branch VARCHAR(255),
    showcase VARCHAR(255),
    suiteName VARCHAR(255),
    description CLOB,
    result VARCHAR(255),
    startTime TIMESTAMP(3),
    endTime TIMESTAMP(3),
    notificationCount INT,
    details CLOB,
    messages CLOB,
    serverLogs CLOB,
    history CLOB,
    lastPass TIMESTAMP(3),
    capture_filename VARCHAR(1000),
    capture_filesize BIGINT,
    capture BLOB,
    PRIMARY KEY (batchStartTime, testFile, testNumber)
);
CREATE TABLE IF NOT EXISTS lastPassBatch (
    branch VARCHAR(255) NOT NULL,
    suiteName VARCHAR(255) NOT NULL,
    testFile VARCHAR(1000) NOT NULL,
    testNumber INT NOT NULL,
    lastPass TIMESTAMP(3),
    lastFail TIMESTAMP(3),
    countState INT,
    PRIMARY KEY (branch, suiteName, testFile, testNumber)
);
CREATE TABLE IF NOT EXISTS nightlyBuildStatus (
    id INT IDENTITY PRIMARY KEY,
    branch VARCHAR(255),
    instanceId VARCHAR(255),
    status INT
);
CREATE TABLE IF NOT EXISTS awsInstances (
    vpnKeyOrdinal INT PRIMARY KEY,
    instanceId VARCHAR(255),
    batchStartTime TIMESTAMP(3)
);
