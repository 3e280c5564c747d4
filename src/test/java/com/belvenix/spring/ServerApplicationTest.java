/*
 * Starts the whole Spring Boot application on a random port and checks that startup has stored a
 * servlet context in ISCFile's static field.
 */
package com.belvenix.spring;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belvenix.io.ISCFile;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServerApplicationTest {

    @Test
    void startRecordsTheServletContext() {
        assertNotNull(ISCFile.servletContext);
    }
}
