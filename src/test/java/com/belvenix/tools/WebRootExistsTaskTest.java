/*
 * Runs the WebRootExistsTask Ant task from a small build file in a temporary folder, with webRoot
 * set to __AUTODETECT__ and no servlet context. It checks that the property is set only once the
 * web root directory exists. Each test saves the prior webRoot setting and servlet context and
 * restores both afterwards.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;

import jakarta.servlet.ServletContext;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebRootExistsTaskTest {

    /**
     * The temporary folder is the Ant base directory, so autodetection looks below it.
     */
    @TempDir
    Path dir;

    // a server started by an earlier test in this JVM has resolved webRoot to its own root
    Object webRoot;
    ServletContext servletContext;

    @BeforeEach
    void outsideAContainer() {
        // The replaced value is kept so that restore can put it back.
        webRoot = Config.getGlobal().put("webRoot", "__AUTODETECT__");
        servletContext = ISCFile.servletContext;
        // With the static servlet context null, the task runs as it would outside a container.
        ISCFile.servletContext = null;
    }

    @AfterEach
    void restore() {
        Config.getGlobal().put("webRoot", webRoot);
        ISCFile.servletContext = servletContext;
    }

    // server.properties: webRoot is __AUTODETECT__ (the build's war folder), isomorphic below it
    private Project runBuild() throws Exception {
        // The build file declares the task by class name and runs it in one target that sets
        // webRoot.present.
        Path buildFile = Files.writeString(dir.resolve("build.xml"),
                "<project name='t' default='check'>"
                + "<taskdef name='webRootExists' classname='" + WebRootExistsTask.class.getName() + "'/>"
                + "<target name='check'><webRootExists propertyName='webRoot.present'/></target>"
                + "</project>");
        Project project = new Project();
        project.init();
        project.setBaseDir(dir.toFile());
        // Parses the build file into the project; the target runs in the next step.
        ProjectHelper.configureProject(project, buildFile.toFile());
        project.executeTarget("check");
        return project;
    }

    @Test
    void setsPropertyOnlyWhenWebRootExists() throws Exception {
        // With no war/isomorphic folder, the task leaves the property unset.
        assertNull(runBuild().getProperty("webRoot.present"));

        Files.createDirectories(dir.resolve("war").resolve("isomorphic"));
        // Once the folder exists, the task sets the property to "true".
        assertEquals("true", runBuild().getProperty("webRoot.present"));
    }
}
