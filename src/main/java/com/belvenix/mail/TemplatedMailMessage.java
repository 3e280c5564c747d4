package com.belvenix.mail;

import com.belvenix.io.ISCFile;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A {@link MailMessage} whose body is a Velocity template file evaluated with a context map (the
 * map's keys are the template's variables).
 */
public class TemplatedMailMessage extends MailMessage {

    private static VelocityEngine engine;

    protected Map contextMap;
    protected String templateFile;

    public void setContextMap(Map contextMap) {
        this.contextMap = contextMap;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    /** Evaluates the template file with the given context and makes the result the body. */
    public void buildMessage(Map context, String templateFile) throws Exception {
        String template = ISCFile.newInstance(templateFile).getAsString();
        StringWriter out = new StringWriter();
        getEngine().evaluate(new VelocityContext(context), out, templateFile, template);
        body = out.toString();
    }

    /** Sends the message, building its body first from the set template and context if needed. */
    @Override
    public void send() throws Exception {
        if (body == null && templateFile != null) buildMessage(contextMap, templateFile);
        super.send();
    }

    private static synchronized VelocityEngine getEngine() {
        if (engine == null) {
            VelocityEngine e = new VelocityEngine();
            e.init();
            engine = e;
        }
        return engine;
    }
}
