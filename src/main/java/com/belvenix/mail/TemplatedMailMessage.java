package com.belvenix.mail;

import com.belvenix.io.ISCFile;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A {@link MailMessage} whose body is a Velocity template file evaluated with a context map (the
 * map's keys are the template's variables).
 * <p>
 * Mail sent by a DataSource operation (a &lt;mail&gt; element of an operation binding) is built
 * for the request (whose template context the operation passes in with setContextMap): its
 * template may be given inline (messageTemplate) or as a file, its subject is a template too,
 * and the definition may name its own SMTP server (host, port, auth, user, password) and
 * further mail session properties.
 */
public class TemplatedMailMessage extends MailMessage {

    /**
     * One engine is shared by all messages. It is created lazily in getEngine under the class
     * lock.
     */
    private static VelocityEngine engine;

    protected Map contextMap;
    protected String templateFile;
    protected String messageTemplate;
    /** The request (a DSRequest) the message is sent for, or null. */
    protected Object request;

    public TemplatedMailMessage() {
    }

    /** A message sent for a DataSource operation's request (a DSRequest). */
    public TemplatedMailMessage(Object request) {
        this.request = request;
    }

    public void setContextMap(Map contextMap) {
        this.contextMap = contextMap;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    /** Recipients given with the Jakarta Mail recipient type (TO, CC, BCC). */
    public void addRecipients(String addresses, jakarta.mail.Message.RecipientType type) {
        // Anything other than CC or BCC, including null, is mapped to TO.
        javax.mail.Message.RecipientType javaxType = jakarta.mail.Message.RecipientType.CC.equals(type)
            ? javax.mail.Message.RecipientType.CC
            : jakarta.mail.Message.RecipientType.BCC.equals(type) ? javax.mail.Message.RecipientType.BCC
            : javax.mail.Message.RecipientType.TO;
        addRecipients(addresses, javaxType);
    }

    public void setReplyTo(String replyTo) {
        addHeader("Reply-To", replyTo);
    }

    public void setContentType(String contentType) {
        addHeader("Content-Type", contentType);
    }

    /** The body's character set, added to its content type. */
    public void setEncoding(String encoding) {
        // An existing charset parameter is replaced, so "text/html; charset=ISO-8859-1" with
        // "UTF-8" becomes "text/html; charset=UTF-8". Call this after setContentType, because
        // setContentType replaces the whole value, charset included.
        String type = headers.getOrDefault("Content-Type", "text/plain");
        addHeader("Content-Type", type.replaceAll(";\\s*charset=[^;]*", "") + "; charset=" + encoding);
    }

    public void setHost(String host) {
        setProperty("mail.smtp.host", host);
    }

    public void setPort(String port) {
        setProperty("mail.smtp.port", port);
    }

    public void setAuth(String auth) {
        setProperty("mail.smtp.auth", auth);
    }

    public void setUser(String user) {
        this.user = user;
        // The user is kept both for the authenticated send and as the mail.smtp.user session
        // property.
        setProperty("mail.smtp.user", user);
    }

    public void setPassword(String password) {
        // The password is used only when sending and is never a session property.
        this.password = password;
    }

    /** A mail session property for this message, over the "mail.system" settings. */
    public void setProperty(String name, String value) {
        // A property set here overrides the mail.system setting of the same name for this message
        // only.
        sessionProperties.put(name, value);
    }

    /**
     * Evaluates the template (the inline messageTemplate, else the given template file, else the
     * set one) with the context map and the given values, and makes the result the body; for a
     * message of a request the subject is evaluated the same way.
     */
    public void buildMessage(Map context, String templateFile) throws Exception {
        Map all = new HashMap();
        if (contextMap != null) all.putAll(contextMap);
        // Values given here are put after contextMap, so they win on a shared key.
        if (context != null) all.putAll(context);
        String file = templateFile != null ? templateFile : this.templateFile;
        // An inline messageTemplate takes precedence even when a template file is passed.
        String template = messageTemplate != null ? messageTemplate : ISCFile.newInstance(file).getAsString();
        StringWriter out = new StringWriter();
        // The file name, or "messageTemplate", names the template in Velocity's error messages.
        getEngine().evaluate(new VelocityContext(all), out, file != null ? file : "messageTemplate", template);
        body = out.toString();
        // Only a request's message evaluates its subject; other subjects are sent literally. The
        // result replaces the subject, so a second call evaluates the output again.
        if (subject != null && request != null) {
            StringWriter subjectOut = new StringWriter();
            getEngine().evaluate(new VelocityContext(all), subjectOut, "subject", subject);
            subject = subjectOut.toString();
        }
    }

    /** Sends the message, building its body first from the set template and context if needed. */
    @Override
    public void send() throws Exception {
        // The body is built only once, with the set template file and context map. A body that is
        // already built or set is not rebuilt.
        if (body == null && (templateFile != null || messageTemplate != null)) buildMessage(contextMap, templateFile);
        super.send();
    }

    /**
     * Synchronized so init runs once. The engine is stored only after init succeeds, so a failed
     * init is tried again on the next call.
     */
    private static synchronized VelocityEngine getEngine() {
        if (engine == null) {
            VelocityEngine e = new VelocityEngine();
            e.init();
            engine = e;
        }
        return engine;
    }
}
