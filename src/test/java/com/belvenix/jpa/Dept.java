/*
 * JPA test entity for a department with a generated key and a required name. It is the inverse
 * side of the Employee link, and JPADSGeneratorTest turns it into the Dept_JPA definition.
 */
package com.belvenix.jpa;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;

import java.util.List;

/** A test entity: a department and the employees in it. */
@Entity
public class Dept {

    /**
     * The key is assigned on persist and stays null until then.
     */
    @Id
    @GeneratedValue
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * mappedBy makes Employee.dept the owning side, so the dept_id column lives on Employee, and
     * changing this list alone writes nothing.
     */
    @OneToMany(mappedBy = "dept")
    private List<Employee> employees;

    /**
     * JPA needs a no-argument constructor to create instances when it loads rows.
     */
    public Dept() {}

    public Dept(String name) { this.name = name; }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Employee> getEmployees() { return employees; }
    public void setEmployees(List<Employee> employees) { this.employees = employees; }
}
