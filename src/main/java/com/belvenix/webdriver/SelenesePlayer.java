package com.belvenix.webdriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.nodes.RemarkNode;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;
import org.openqa.selenium.OutputType;

public class SelenesePlayer {
    /**
     * Last index handed out, read and written only under the class lock. The first session gets 1,
     * and indices are never reused.
     */
    static int sessionIndex = 0;
    
    // Private service provider methods used by getScriptObject()
    
    static boolean isTagNode(Node node, String tagName) {
        return node instanceof TagNode &&
            tagName.equals(((TagNode)node).getTagName());
    }

    // Keep only the nodes that pertain to SELENESE
    static class SeleneseNodeFilter implements NodeFilter {
        public boolean accept(Node node) {
            return isTagNode(node, "THEAD")
                    || node instanceof TitleTag
                    || node instanceof TableTag
                    || node instanceof TableRow
                    || node instanceof TableColumn
                    || node instanceof RemarkNode;
        };
    }
   
    // Public methods
    
    /**
     * Parse a SELENESE TEST in HTML and return a map with its scriptName and commands.
     * The test is in a {@code commands} entry, which is a list of map entries, one for each command.
     * @param htmlStream HTML defining the SELENESE TEST
     * @return map of the executable test with its scriptName and commands.
     * @throws ParserException if the HTML parser throws an exception
     */
    public static Map getScriptObject(InputStream htmlStream)
    throws
        ParserException, UnsupportedEncodingException {
        // Prepare to parse HTML
        Page page = new Page(htmlStream, "UTF-8");
        Parser parser = new Parser(new Lexer(page));
        // command is created before any row is seen, so a comment preceding the first row already
        // has a map to attach to.
        Map script, command = new HashMap();
        // A comment node sets the description of the command that follows it
        
        script = new HashMap();
        List commands = new ArrayList();
        script.put("commands", commands);
        // Rows inside a THEAD are not commands, so track whether we're in one
        boolean inTableHeader = false;
        NodeList nodes = parser.parse(new SeleneseNodeFilter());
        SimpleNodeIterator nodeIter = nodes.elements();

        // Extract the commands
        while (nodeIter.hasMoreNodes()) {
            Node node = nodeIter.nextNode();
            
            if (node instanceof TitleTag) {
                String scriptName = ((TitleTag)node).getTitle();
                script.put("scriptName", scriptName);
            } else if (node instanceof RemarkNode) {
                // A comment fills the description of the next command. If several comments come
                // before one row, the last one wins.
                command.put("description", node.getText());
            } else if (node instanceof TableRow) {
                // Header cells are not consumed here. They come up as TableColumn nodes and match
                // no branch, so they are ignored.
                if (inTableHeader)
                    continue;
                int nCols = ((TableRow)node).getColumnCount();
                // These attributes are read from the row itself, before its cells are consumed.
                addBooleanAttribute(command, "screenshot", "screenshot", node);
                addBooleanAttribute(command, "wait-for", "waitFor", node);
                String onFailure = ((TableRow)node).getAttribute("data-isc-on-failure");
                if (onFailure != null && !onFailure.isEmpty())
                    command.put("onFailure", onFailure);
                // Assume that the commandName is mandatory, though the arguments aren't
                addTableColumnText(command, "commandName", nodeIter.nextNode());
                if (nCols >= 2)
                    addTableColumnText(command, "argument1", nodeIter.nextNode());
                if (nCols >= 3)
                    addTableColumnText(command, "argument2", nodeIter.nextNode());

                // command is completed, store it and start a new one
                commands.add(command);
                command = new HashMap();
            } else if (node instanceof TagNode && "THEAD".equals(((TagNode)node).getTagName())) {
                // A start tag turns header mode on and the matching end tag turns it off, so
                // header rows are skipped only between them.
                inTableHeader = !((TagNode)node).isEndTag();
            }
        }
        return script;
    }

    // Private service provider methods used by getScriptObject()
    
    static void addTableColumnText(Map command, String fieldName, Node node) {
        NodeList children = node.getChildren();
        if (children == null) {
            return;
        }
        // Only the first child's text is stored. A cell with no children leaves the field unset.
        Node child = children.elementAt(0);
        command.put(fieldName, child.getText());
    }

    static void addBooleanAttribute(Map command, String attributeName, String fieldName, Node tableRow) {
        String value = ((TableRow)tableRow).getAttribute("data-isc-" + attributeName);
        // An attribute that is present but not "true" (case-insensitive) is stored as false, and
        // an absent attribute is not stored at all.
        if (value != null)
            command.put(fieldName, Boolean.parseBoolean(value));
    }
    
    /**
     * get command argument at given index.
     * @param command the command map
     * @param index argument index
     * @return argument value as a string, or an empty string if the argument is not provided
     */
    static String getCommandArgument(Map command, int index) {
        Object value = command.get("argument" + index);
        // Missing arguments become empty cells in getHtmlRowTags, so each rebuilt row always has
        // three cells.
        return value != null ? value.toString() : "";
    }

    /**
     * Values are spliced into the markup as-is, and this text is parsed again as HTML by
     * executeSelenese.
     */
    static String getHtmlRowTags(List<Map> commands) {
        StringBuffer html  = new StringBuffer();
        Iterator<Map> commandIter = commands.iterator();
        while (commandIter.hasNext()) {
            Map command = commandIter.next();
            html.append("<tr>");
            html.append("\t<td>" + command.get("commandName") + "</td>");
            html.append("\t<td>" + getCommandArgument(command, 1) + "</td>");
            html.append("\t<td>" + getCommandArgument(command, 2) + "</td>");
            html.append("</tr>");
        }
        return html.toString();
    }

    // Session management
    
    static Map<Integer, SeleneseTestCaseParser> sessions = new HashMap();
    
    /**
     * Opens a SELENESE driver session so that it can receive commands.  Caller of executeSelenese API must
     * call this function before calling that API.
     * @return session index.  caller must then provide this index as the sessionIndex provided to executeSelenese.
     */
    public static synchronized int openSeleneseSession(String browser) {
        SmartClientWebDriver driver;
        // Any browser name not listed falls through to the IE driver. A null name throws from the
        // switch.
        switch (browser) {
        case "edge":
            driver = new SmartClientEdgeDriver();
            break;
        case "chrome":
            driver = new SmartClientChromeDriver();
            break;
        case "firefox":
            driver = new SmartClientFirefoxDriver();
            break;
        case "ie11":
        default:
            driver = new SmartClientIEDriver();
            break;
        }
        
        SeleneseTestCaseParser visitor =
            new SeleneseTestCaseParser(driver, null /* testDescription */,
                null /* baseLabel */, null /* scriptsPath */, System.out /* stdout */, 
                System.err /* stderr */, false/*fail fast mode*/, false/*traceMode*/);

        // Pre-increment, so the index stored is the same one returned.
        sessions.put(++sessionIndex, visitor);
        return sessionIndex;
    }
    
    /**
     * Closes a SELENESE driver session.
     * Caller provides sessionIndex as returned by previous call to openSeleneseSession.
     */
    public static synchronized void closeSeleneseSession(int sessionIndex) {
        if (!sessions.containsKey(sessionIndex))
            throw new IllegalArgumentException("session index " + sessionIndex + " is not valid");

        SeleneseTestCaseParser visitor = (SeleneseTestCaseParser)sessions.get(sessionIndex);
        // The entry is removed before quit(), so the index is invalid afterwards even if quit()
        // throws.
        sessions.remove(sessionIndex);
        visitor.getDriver().quit();
    }

    // Map option names used in tests to driver API's that set the intended state.
    private static Map optionAPIs = new HashMap() {{
        // Keys are option names from tests, and values are method names passed to
        // applySelenesePlayerOptions.
        put("waitForWait", "setDefaultWaitTimeout");
        put("implicitWait", "setDefaultImplicitWait");
    }};

    /**
     * Execute SELENESE commands for a given driver session.
     * @param sessionIndex index returned by openSeleneseSession
     * @param commands commands to execute
     * @param testOptions options to apply before executing, or null
     * @return map with the result, the command output and, if taken, the screenshot file path
     * @throws ParserException if the HTML parser throws an exception
     */
    public static Map executeSelenese(int sessionIndex, List<Map> commands, Map testOptions) throws ParserException {

        SeleneseTestCaseParser visitor;
        // The lock covers only the lookup. Commands run outside it, so different sessions can
        // execute at the same time.
        synchronized(SelenesePlayer.class) {
            if (!sessions.containsKey(sessionIndex))
                throw new IllegalArgumentException("session index " + sessionIndex + " is not valid");
            visitor = sessions.get(sessionIndex);
        }

        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        PrintStream commandOutput = new PrintStream(bytesOut, true);

        if (testOptions != null)
            visitor.applySelenesePlayerOptions(testOptions, SelenesePlayer.optionAPIs);

        // Run the visitor on the commands
        Boolean result = null;
        // The original streams are saved so the finally block can put them back even when parsing
        // throws.
        PrintStream origErr = visitor.getErrorStream(), origOut = visitor.getOutputStream();
        try {
            visitor.setErrorStream(commandOutput);
            visitor.setOutputStream(commandOutput);
            // Also capture ByScLocator's errors in the command output
            ByScLocator.setThreadLocalErrorStream(commandOutput);
            String htmlRowTags = getHtmlRowTags(commands);
            Parser parser = new Parser(new Lexer(new Page(htmlRowTags, "UTF-8")));
            parser.visitAllNodesWith(visitor);
            result = visitor.getResult();
        } finally {
            // Reset the visitor's result and restore its streams
            visitor.resetSuccess();
            visitor.setErrorStream(origErr);
            visitor.setOutputStream(origOut);
            ByScLocator.clearThreadLocalErrorStream();
            commandOutput.flush();
        }
        Map response = new HashMap();
        response.put("result", result);
        // commands must not be empty, because only the last command's flag decides the screenshot.
        Map last = (Map) commands.get(commands.size() - 1);
        Boolean screenshot = (Boolean) last.get("screenshot");
        // An explicit true always takes a shot and an explicit false never does. When the flag is
        // unset, a shot is taken only for a false result, not a null one.
        if (Boolean.TRUE.equals(screenshot)   // good or bad, one is demanded
                ||
            !Boolean.FALSE.equals(screenshot)   // not explicitly refused
                    &&
            Boolean.FALSE.equals(result)        // test is bad
        ) {
            // Pick up screenshot file from target    
            SmartClientWebDriver driver = visitor.getDriver();
            File shotfile = driver.getScreenshotAs(OutputType.FILE);
            response.put("shotfile", shotfile.getAbsolutePath());
        }

        // Report the captured output as UTF-8
        try {
            // If decoding fails, only the output entry is lost. The result and shotfile entries
            // are still returned.
            response.put("output", bytesOut.toString("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            System.err.println("!!! Unable to report command output" + e.getMessage());
        }
        return response;
    }
}
