-- The sample project's table (shared/ds/supplyItem.ds.xml), created and filled when the H2
-- database opens (the rows only while it is empty; the keys come from the identity column).
CREATE TABLE IF NOT EXISTS supplyItem (
    itemID INT IDENTITY PRIMARY KEY,
    itemName VARCHAR(128) NOT NULL,
    category VARCHAR(128),
    unitCost DECIMAL(10, 2)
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
