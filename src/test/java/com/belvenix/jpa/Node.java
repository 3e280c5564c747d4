package com.belvenix.jpa;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/** A test entity: a node of a tree, referring to its parent node. */
@Entity
public class Node {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    @ManyToOne
    private Node parent;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Node getParent() { return parent; }
    public void setParent(Node parent) { this.parent = parent; }
}
