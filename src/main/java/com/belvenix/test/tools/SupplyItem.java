/*
 * Holds one row's seven column values in private fields, each read and written only through its
 * public getter and setter pair, with no checks and no derived state.
 */
package com.belvenix.test.tools;

import java.time.LocalDate;

/**
 * A row of the sample project's supplyItem table as a Hibernate entity (mapping
 * sample/supplyItem.hbm.xml), for the supplyItemHB DataSource that DataImportTests imports into.
 */
public class SupplyItem {

    /**
     * A wrapper Long rather than long, so the id can be null instead of defaulting to zero.
     */
    private Long itemID;
    private String itemName;
    private String SKU;
    private String category;
    private String units;
    /**
     * Double, not double, so an empty cost can stay null; none of the setters check ranges.
     */
    private Double unitCost;
    /**
     * A LocalDate holds only the calendar day, with no time of day or time zone.
     */
    private LocalDate nextShipment;

    public Long getItemID() { return itemID; }
    public void setItemID(Long itemID) { this.itemID = itemID; }
    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public String getSKU() { return SKU; }
    public void setSKU(String SKU) { this.SKU = SKU; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }
    public Double getUnitCost() { return unitCost; }
    public void setUnitCost(Double unitCost) { this.unitCost = unitCost; }
    public LocalDate getNextShipment() { return nextShipment; }
    public void setNextShipment(LocalDate nextShipment) { this.nextShipment = nextShipment; }
}
