/*
 * JPA test entity for an employee. Its fields cover text, floating point, java.util.Date,
 * LocalDate, an enum stored as text and a many-to-one link to Dept. JPADSGeneratorTest checks the
 * field type that each of these maps to, and JPADataSourceTest stores and queries records through
 * it.
 */
package com.belvenix.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.LocalDate;
import java.util.Date;

/** A test entity: an employee of one department. */
@Entity
public class Employee {

    /**
     * JPADSGeneratorTest expects these constants to appear as the keys and values of the role
     * field's valueMap.
     */
    public enum Role { STAFF, LEAD }

    @Id
    @GeneratedValue
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * A Double rather than a double, so a missing salary stays null. Reads through the DataSource
     * return it as a floating-point number such as 1300.0.
     */
    private Double salary;

    private Date hired;

    private LocalDate reviewedOn;

    /**
     * With STRING the column holds the constant's name, so a criterion with the value "LEAD"
     * matches it.
     */
    @Enumerated(EnumType.STRING)
    private Role role;

    /**
     * Owning side of the link. Its foreign key column becomes the dept_id field in the generated
     * definitions.
     */
    @ManyToOne
    private Dept dept;

    public Employee() {}

    /**
     * Creates an employee with only a name and salary; the other fields stay null.
     */
    public Employee(String name, Double salary) { this.name = name; this.salary = salary; }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Double getSalary() { return salary; }
    public void setSalary(Double salary) { this.salary = salary; }
    public Date getHired() { return hired; }
    public void setHired(Date hired) { this.hired = hired; }
    public LocalDate getReviewedOn() { return reviewedOn; }
    public void setReviewedOn(LocalDate reviewedOn) { this.reviewedOn = reviewedOn; }
    public Role getRole() { return role; }
    public void setRole(Role role) { this.role = role; }
    public Dept getDept() { return dept; }
    public void setDept(Dept dept) { this.dept = dept; }
}
