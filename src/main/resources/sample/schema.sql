-- The sample project's table (shared/ds/supplyItem.ds.xml, and supplyItemHB.ds.xml through
-- Hibernate), created and filled when the H2 database opens (the rows only while it is empty; the
-- keys come from the identity column).
CREATE TABLE IF NOT EXISTS supplyItem (
    itemID INT IDENTITY PRIMARY KEY,
    itemName VARCHAR(128) NOT NULL,
    category VARCHAR(128),
    unitCost DECIMAL(10, 2),
    SKU VARCHAR(32),
    units VARCHAR(32),
    nextShipment DATE
);
INSERT INTO supplyItem (itemName, category, unitCost)
    SELECT * FROM (VALUES ('Ballpoint Pens', 'Office', 4.50), ('Printer Paper', 'Office', 7.25),
                          ('Stapler', 'Office', 12.00), ('Hand Soap', 'Cleaning', 3.10))
    WHERE NOT EXISTS (SELECT 1 FROM supplyItem);
-- saved screens (shared/ds/screens.ds.xml)
CREATE TABLE IF NOT EXISTS screens (
    screenID INT IDENTITY PRIMARY KEY,
    fileName VARCHAR(128) NOT NULL,
    fileType VARCHAR(32) NOT NULL,
    fileFormat VARCHAR(32) NOT NULL,
    fileContents CLOB,
    fileLastModified TIMESTAMP
);
-- the tables of the sample DataSources that the admin tools and test DMIs read and write:
-- dsFiles (CustomDataSourceOperations), isc_reifyCustomizations (ReifyCustomizations),
-- batchUploadCity (BatchUploadDMI), tasks and tasks2 (DataImportTests)
CREATE TABLE IF NOT EXISTS dsFiles (
    fileName VARCHAR(128) PRIMARY KEY,
    fileType VARCHAR(32),
    fileFormat VARCHAR(32),
    fileContents CLOB,
    fileSize INT,
    fileLastModified TIMESTAMP,
    ownerId VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS isc_reifyCustomizations (
    id INT IDENTITY PRIMARY KEY,
    orgId INT,
    devId INT,
    loadTiming VARCHAR(32),
    loadStyle VARCHAR(32),
    environment VARCHAR(32),
    mimeType VARCHAR(64),
    contents CLOB
);
CREATE TABLE IF NOT EXISTS batchUploadCity (
    id INT PRIMARY KEY,
    name VARCHAR(64),
    country VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS tasks (
    taskId INT PRIMARY KEY,
    lane VARCHAR(64),
    description VARCHAR(255),
    startDate TIMESTAMP,
    endDate TIMESTAMP
);
CREATE TABLE IF NOT EXISTS tasks2 (
    taskId INT PRIMARY KEY,
    lane VARCHAR(64),
    description VARCHAR(255),
    startDate TIMESTAMP,
    endDate TIMESTAMP
);
