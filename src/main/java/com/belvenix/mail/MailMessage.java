package com.belvenix.mail;

import com.belvenix.base.Base;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * An e-mail: sender, recipients, subject, headers, a body and attachments, sent over SMTP with
 * javax.mail. The mail session's properties are the global settings under
 * <code>mail.system.</code>, with that prefix taken off (for example
 * <code>mail.system.mail.smtp.host</code> and <code>mail.system.mail.smtp.port</code>).
 * A "Content-Type" header names the body's type (text/plain when none is given).
 */
public class MailMessage extends Base {

    protected String from;
    protected String subject;
    protected String body;
    protected Map<Message.RecipientType, List<String>> recipients =
        new LinkedHashMap<Message.RecipientType, List<String>>();
    protected Map<String, String> headers = new LinkedHashMap<String, String>();
    protected List<DataSource> attachments = new ArrayList<DataSource>();
    /** Mail session properties of this message, over the "mail.system" settings. */
    protected Map<String, String> sessionProperties = new LinkedHashMap<String, String>();
    protected String user;
    protected String password;

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** Adds one address or a comma-separated list of them; they are parsed when sent. */
    public void addRecipients(String addresses, Message.RecipientType type) {
        // A null value is ignored. Addresses are stored as given, so a malformed list fails only
        // when send() parses it.
        if (addresses == null) return;
        List<String> list = recipients.get(type);
        if (list == null) {
            list = new ArrayList<String>();
            recipients.put(type, list);
        }
        // Repeated calls with the same type accumulate. Types are sent in the order they were
        // first added.
        list.add(addresses);
    }

    public void addHeader(String name, String value) {
        // A second header with the same name (exact case) replaces the first, so each name carries
        // one value.
        headers.put(name, value);
    }

    public void addAttachment(DataSource attachment) {
        attachments.add(attachment);
    }

    public void resetAttachments() {
        attachments.clear();
    }

    /** Builds the message in a session made from the "mail.system" settings and sends it. */
    public void send() throws Exception {
        // Settings under mail.system become session properties with the prefix removed, so
        // mail.system.mail.smtp.host becomes mail.smtp.host.
        java.util.Properties props = config.getSubtree("mail.system").asProperties();
        // These are put after the global settings, so this message's properties override global
        // ones with the same name.
        props.putAll(sessionProperties);
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        if (from != null) message.setFrom(new InternetAddress(from));
        for (Map.Entry<Message.RecipientType, List<String>> entry : recipients.entrySet()) {
            for (String addresses : entry.getValue()) {
                message.addRecipients(entry.getKey(), InternetAddress.parse(addresses));
            }
        }
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());

        String contentType = "text/plain";
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Content-Type is matched in any case and is never added as a header. It becomes the
            // type of the body, or of the text part when there are attachments.
            if ("Content-Type".equalsIgnoreCase(header.getKey())) contentType = header.getValue();
            else message.addHeader(header.getKey(), header.getValue());
        }
        // A charset is appended only when none is given, so "text/html" becomes "text/html;
        // charset=UTF-8".
        if (!contentType.toLowerCase().contains("charset")) contentType += "; charset=UTF-8";
        // A null body is sent as empty text.
        String text = body != null ? body : "";

        // Without attachments the message is single-part. Otherwise the text is the first part of
        // a multipart and each attachment follows it.
        if (attachments.isEmpty()) {
            message.setContent(text, contentType);
        } else {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setContent(text, contentType);
            multipart.addBodyPart(textPart);
            for (DataSource attachment : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(attachment));
                // The attachment's file name is the DataSource's name.
                part.setFileName(attachment.getName());
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
        }
        // This sets the headers that depend on the content before the message is sent.
        message.saveChanges();
        // With a user set, the send authenticates with the user and password. Otherwise the
        // session properties alone decide.
        if (user != null) {
            Transport.send(message, user, password);
        } else {
            Transport.send(message);
        }
    }
}
