package com.belvenix.mail;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * An e-mail whose body (and subject) are Velocity templates rendered against a context map:
 * the template is given inline (messageTemplate) or as a file (templateFile, relative to the
 * setting mail.templateRoot, else webRoot). The SMTP server comes from the message (host, port,
 * auth, user, password) or else from the settings mail.system.mail.smtp.host / .port, and extra
 * JavaMail properties can be set.
 */
public class TemplatedMailMessage extends Base {

    private static Logger log = new Logger(TemplatedMailMessage.class.getName());

    protected DSRequest dsRequest;
    protected String from;
    protected String replyTo;
    protected Map<Message.RecipientType, List<String>> recipients = new HashMap<Message.RecipientType, List<String>>();
    protected String subject;
    protected String contentType = "text/plain";
    protected String encoding = "UTF-8";
    protected String host;
    protected String port;
    protected String auth;
    protected String user;
    protected String password;
    protected Properties properties = new Properties();
    protected Map contextMap = new HashMap();
    protected String messageTemplate;
    protected String templateFile;
    protected MimeMessage message;

    public TemplatedMailMessage() {
    }

    /** A message sent for a DataSource operation; its template context is the request's. */
    public TemplatedMailMessage(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    public void setFrom(String from) { this.from = from; }
    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
    public void setSubject(String subject) { this.subject = subject; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public void setHost(String host) { this.host = host; }
    public void setPort(String port) { this.port = port; }
    public void setAuth(String auth) { this.auth = auth; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setProperty(String name, String value) { properties.setProperty(name, value); }
    public void setContextMap(Map contextMap) { this.contextMap = contextMap; }
    public void setMessageTemplate(String messageTemplate) { this.messageTemplate = messageTemplate; }
    public void setTemplateFile(String templateFile) { this.templateFile = templateFile; }

    /** Adds the comma-separated addresses as recipients of the type. */
    public void addRecipients(String addresses, Message.RecipientType type) {
        if (addresses == null) return;
        List<String> list = recipients.computeIfAbsent(type, t -> new ArrayList<String>());
        for (String a : addresses.split(",")) {
            if (!a.trim().isEmpty()) list.add(a.trim());
        }
    }

    private Session session() {
        Properties props = new Properties();
        String smtpHost = host != null ? host : config.getString("mail.system.mail.smtp.host");
        String smtpPort = port != null ? port : config.getString("mail.system.mail.smtp.port");
        if (smtpHost != null) props.setProperty("mail.smtp.host", smtpHost);
        if (smtpPort != null) props.setProperty("mail.smtp.port", smtpPort);
        boolean useAuth = "true".equalsIgnoreCase(auth) || (auth == null && user != null);
        props.setProperty("mail.smtp.auth", String.valueOf(useAuth));
        props.putAll(properties);
        if (!useAuth) return Session.getInstance(props);
        final String u = user, p = password;
        return Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(u, p);
            }
        });
    }

    private String template(String templateFileOverride) throws Exception {
        if (messageTemplate != null) return messageTemplate;
        String file = templateFileOverride != null ? templateFileOverride : templateFile;
        if (file == null) throw new Exception("Mail message has neither messageTemplate nor templateFile");
        String root = config.getPath("mail.templateRoot");
        if (root == null) root = config.getPath("webRoot");
        ISCFile f = ISCFile.newInstance(root != null && !file.startsWith("/") ? root + "/" + file : file);
        return f.getAsString();
    }

    /**
     * Renders subject and body against the context map plus the given values, and builds the
     * message to send.
     */
    public void buildMessage(Map values, String templateFileOverride) throws Exception {
        Map context = new HashMap();
        if (dsRequest != null) context.putAll(Velocity.getStandardContextMap(dsRequest));
        if (contextMap != null) context.putAll(contextMap);
        if (values != null) context.putAll(values);
        String body = Velocity.evaluate(template(templateFileOverride), context);

        message = new MimeMessage(session());
        if (from != null) message.setFrom(new InternetAddress(from));
        if (replyTo != null) message.setReplyTo(InternetAddress.parse(replyTo));
        for (Map.Entry<Message.RecipientType, List<String>> e : recipients.entrySet()) {
            for (String address : e.getValue()) message.addRecipient(e.getKey(), new InternetAddress(address));
        }
        if (subject != null) message.setSubject(Velocity.evaluate(subject, context), encoding);
        message.setContent(body, contentType + "; charset=" + encoding);
    }

    public void send() throws Exception {
        if (message == null) buildMessage(null, null);
        log.info("Sending mail '" + message.getSubject() + "' to " + recipients);
        Transport.send(message);
    }
}
