/*
 * Mapped Hibernate entity for the tests; HibernateDSGenerator reads it as the fields id (primary
 * key), name, quantity and madeOn.
 */
package com.belvenix.hibernate;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.LocalDate;

/** A mapped entity for the Hibernate tests (table ITEM). */
@Entity
public class Item {

    /**
     * IDENTITY leaves id null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    /**
     * A primitive int, so an item saved without a quantity holds 0.
     */
    private int quantity;
    private LocalDate madeOn;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public LocalDate getMadeOn() { return madeOn; }
    public void setMadeOn(LocalDate madeOn) { this.madeOn = madeOn; }
}
