package com.belvenix.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.base.Config;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpringBeanFactoryTest {

    @TempDir
    Path dir;

    @Test
    void standaloneContextHandsOutBeansFromClasspathAndFileLocations() throws Exception {
        // a bare path (no scheme) is taken as a file
        String classpathContext = new String(getClass().getResourceAsStream("/spring/standalone.xml").readAllBytes());
        Path fileContext = Files.writeString(dir.resolve("file-context.xml"),
                classpathContext.replace("classpathBean", "fileBean").replace("from classpath", "from file"));
        Config.getGlobal().put("standalone.spring.applicationContext",
                "classpath:spring/standalone.xml, " + fileContext);

        ISpringBeanFactory factory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");

        assertEquals("from classpath", factory.getBean(null, "classpathBean"));
        assertEquals("from file", factory.getBean(null, "fileBean"));
    }
}
