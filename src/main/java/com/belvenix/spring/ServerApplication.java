package com.belvenix.spring;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;

/**
 * Starts the server on embedded Tomcat: the servlet registrations and the context initializer of
 * this package, with the logging initializers listed in META-INF/spring.factories. The framework
 * builds its own Hibernate and JPA factories, so Boot's is left out.
 */
@SpringBootApplication(exclude = HibernateJpaAutoConfiguration.class)
public class ServerApplication {

    /**
     * The arguments go to SpringApplication, which also reads --key=value options as properties.
     */
    public static void main(String[] args) {
        SpringApplication.run(ServerApplication.class, args);
    }
}
