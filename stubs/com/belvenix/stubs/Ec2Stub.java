/*
 * Answers a few EC2 Query actions from in-memory instances on 127.0.0.1. Unlike EC2, it checks no
 * request signature and ignores every DescribeInstances filter except image-id.
 */
package com.belvenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Amazon EC2 Query API (tests; by hand: main), on 127.0.0.1: the actions that the
 * harness's AWS helper sends through the AWS SDK, form-encoded POSTs answered in EC2's XML:
 * <ul>
 * <li>DescribeInstances, with an optional image-id filter;</li>
 * <li>RunInstances: one new "running" instance of the image, with its type, key and user data;</li>
 * <li>TerminateInstances: the instances become "terminated" (previous state reported);</li>
 * <li>GetConsoleOutput: a line naming the instance, Base64-encoded as EC2 sends it.</li>
 * </ul>
 * State: the instances, in memory; a test may add instances directly. No signature is checked.
 * By hand: <code>java com.belvenix.stubs.Ec2Stub PORT</code> runs it on PORT until it is killed.
 */
public class Ec2Stub {

    /** One instance. */
    public static class Instance {
        public final String id;
        public final String imageId;
        public String state = "running";
        public String instanceType;
        public String keyName;
        public String userData;

        public Instance(String id, String imageId) {
            this.id = id;
            this.imageId = imageId;
        }
    }

    private static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";

    public final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
    private HttpServer server;
    private int next = 1;

    public static void main(String[] args) throws IOException {
        System.out.println("EC2 stand-in at " + new Ec2Stub().start(Integer.parseInt(args[0])).getEndpoint());
    }

    public Ec2Stub start() throws IOException {
        return start(0);
    }

    /** Starts on the port given, 0 for a free one. */
    public Ec2Stub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Instance addInstance(String imageId, String state) {
        Instance instance = new Instance(String.format("i-%017x", next++), imageId);
        instance.state = state;
        instances.put(instance.id, instance);
        return instance;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (ex.getRequestURI().getRawQuery() != null) form += "&" + ex.getRequestURI().getRawQuery();
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String action = p.get("Action");
        StringBuilder xml = new StringBuilder();
        if ("DescribeInstances".equals(action)) {
            List<String> images = new ArrayList<String>();
            for (int f = 1; p.containsKey("Filter." + f + ".Name"); f++) {
                if (!"image-id".equals(p.get("Filter." + f + ".Name"))) continue;
                for (int v = 1; p.containsKey("Filter." + f + ".Value." + v); v++) images.add(p.get("Filter." + f + ".Value." + v));
            }
            xml.append("<reservationSet>");
            for (Instance i : instances.values()) {
                if (!images.isEmpty() && !images.contains(i.imageId)) continue;
                // Each instance is reported in a reservation of its own with a fixed owner id,
                // whereas EC2 groups the instances launched together in one reservation.
                xml.append("<item><reservationId>r-").append(i.id.substring(2)).append("</reservationId><ownerId>000000000000</ownerId>")
                   .append("<instancesSet>").append(instanceXml(i)).append("</instancesSet></item>");
            }
            xml.append("</reservationSet>");
        } else if ("RunInstances".equals(action)) {
            // Launches exactly one instance, reported as running at once and ignoring any count
            // parameters, whereas EC2 reports new instances as pending.
            Instance i = addInstance(p.get("ImageId"), "running");
            i.instanceType = p.get("InstanceType");
            i.keyName = p.get("KeyName");
            i.userData = p.get("UserData");
            xml.append("<reservationId>r-").append(i.id.substring(2)).append("</reservationId><ownerId>000000000000</ownerId>")
               .append("<instancesSet>").append(instanceXml(i)).append("</instancesSet>");
        } else if ("TerminateInstances".equals(action)) {
            xml.append("<instancesSet>");
            for (int n = 1; p.containsKey("InstanceId." + n); n++) {
                Instance i = instances.get(p.get("InstanceId." + n));
                if (i == null) {
                    error(ex, "InvalidInstanceID.NotFound", "The instance ID '" + p.get("InstanceId." + n) + "' does not exist");
                    return;
                }
                String previous = i.state;
                // The instance becomes terminated at once and is reported so, whereas EC2 reports
                // shutting-down as the current state after TerminateInstances.
                i.state = "terminated";
                xml.append("<item><instanceId>").append(i.id).append("</instanceId>")
                   .append("<currentState>").append(stateXml("terminated")).append("</currentState>")
                   .append("<previousState>").append(stateXml(previous)).append("</previousState></item>");
            }
            xml.append("</instancesSet>");
        } else if ("GetConsoleOutput".equals(action)) {
            Instance i = instances.get(p.get("InstanceId"));
            if (i == null) {
                error(ex, "InvalidInstanceID.NotFound", "The instance ID '" + p.get("InstanceId") + "' does not exist");
                return;
            }
            String console = "console of " + i.id + " (" + i.state + ")\n";
            // The timestamp is fixed, and the output is one generated line rather than a real
            // console log.
            xml.append("<instanceId>").append(i.id).append("</instanceId><timestamp>2020-01-01T00:00:00.000Z</timestamp><output>")
               .append(Base64.getEncoder().encodeToString(console.getBytes(StandardCharsets.UTF_8))).append("</output>");
        } else {
            error(ex, "InvalidAction", "The action " + action + " is not valid for this web service.");
            return;
        }
        JenkinsStub.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + action + "Response xmlns=\"" + NS
            + "\"><requestId>00000000-0000-0000-0000-000000000000</requestId>" + xml + "</" + action + "Response>");
    }

    private static String instanceXml(Instance i) {
        return "<item><instanceId>" + i.id + "</instanceId><imageId>" + i.imageId + "</imageId>"
            + "<instanceState>" + stateXml(i.state) + "</instanceState>"
            + (i.instanceType != null ? "<instanceType>" + i.instanceType + "</instanceType>" : "")
            + (i.keyName != null ? "<keyName>" + i.keyName + "</keyName>" : "")
            + "<ipAddress>127.0.0.1</ipAddress></item>";
    }

    private static String stateXml(String name) {
        int code = "pending".equals(name) ? 0 : "running".equals(name) ? 16 : "shutting-down".equals(name) ? 32
            : "terminated".equals(name) ? 48 : "stopping".equals(name) ? 64 : 80;
        return "<code>" + code + "</code><name>" + name + "</name>";
    }

    private static void error(HttpExchange ex, String code, String message) throws IOException {
        JenkinsStub.reply(ex, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Errors><Error><Code>" + code
            + "</Code><Message>" + message + "</Message></Error></Errors><RequestID>0</RequestID></Response>");
    }
}
