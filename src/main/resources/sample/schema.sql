-- The sample project's table (shared/ds/supplyItem.ds.xml), created when the H2 database opens.
CREATE TABLE IF NOT EXISTS supplyItem (
    itemID INT IDENTITY PRIMARY KEY,
    itemName VARCHAR(128) NOT NULL,
    category VARCHAR(128),
    unitCost DECIMAL(10, 2)
);
MERGE INTO supplyItem (itemID, itemName, category, unitCost) KEY (itemID) VALUES
    (1, 'Ballpoint Pens', 'Office', 4.50),
    (2, 'Printer Paper', 'Office', 7.25),
    (3, 'Stapler', 'Office', 12.00),
    (4, 'Hand Soap', 'Cleaning', 3.10);
