/*
 * Translates one Selenese command, an operator with up to two text operands, into a call on
 * SmartClientWebDriver. The constructor first renames the operator, then parses each operand into
 * a locator, Boolean, Long or String, then reorders and rewrites operands and moves a store
 * target's variable name into andStore. execute() expands variables through the parser, finds a
 * matching driver method by reflection and invokes it, negating Boolean results for negated
 * commands and storing results. toJavaString() renders the same call as Java source, and the
 * parser supplies options, variables, the driver and the error stream throughout.
 */
package com.belvenix.webdriver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

class Operation {

    /**
     * WebDriver-style method name after conversion; parse() reads it too, so it must already be
     * converted when operands are parsed.
     */
    private String operator;
    /**
     * Flattened parsed operands; a table scLocator contributes three entries, so this can hold
     * more than two.
     */
    private List<Object> operands;
    /**
     * Variable that receives the result; set only by postConvert for store* commands with two
     * operands.
     */
    private String andStore;
    /**
     * True when the Selenese name ended in "AndWait"; execute() then sleeps after the call when a
     * driver exists.
     */
    private boolean andWait;
    /**
     * Negates a Boolean result in execute() and prefixes "!" in toJavaString().
     */
    private boolean invert;
    
    private SeleneseTestCaseParser parser;
    
    /**
     * Matched as prefixes, so "verifyTextPresent" also keeps its operands as text, e.g. "42" stays
     * a String rather than a Long.
     */
    private static String[] stringOnlyOperators = new String[] {
        "sendKeys", "type", "verifyText", "verifyTable", 
        "waitForText", "waitForEval" 
    };
    
    /**
     * "store 5 valueTolerance" becomes setValueTolerance(5L) in postConvert.
     */
    private static String[] setterApiVariables = new String[] {
        "valueTolerance", "elementTolerance", 
        "canvasWidthTolerance", "canvasHeightTolerance",
        "maxDragPause", 
        "defaultWaitTimeout", "defaultImplicitTimeout",
        "isomorphicDir", 
        "systemDoneIncludeRedraws",
        "systemDoneIncludeNetworkOperations",
        "systemDoneIncludeBackgroundNetwork",
        "systemDoneIncludeFileLoader",
        "systemDoneIncludeTimers",
        "systemDoneIncludeEdits",
        "systemDoneIncludeReflows",
    };
    
    /**
     * Applied last in preConvert, after the assert-to-verify rename, so the keys are in their
     * verify form.
     */
    private static Map<String,String> operatorMap = new HashMap<String,String>() {{
        put("contextMenu", "contextClick");
        put("dragAndDropToObject", "dragAndDrop");
        put("verifyDataEquals", "verifyText");
        put("verifyDataContains", "verifyTextPresent");
        put("verifyVisible", "verifyElementVisible");
        put("verifyChecked", "verifyElementSelected");
        put("waitForNotElementClickable", "waitForElementNotClickable");
        put("hover", "mouseMove");
    }};

    static Set<String> keyCommands = new HashSet<String>() {{
        add("type"); add("sendKeys"); add("sendData");
        add("keyPress"); add("keyDown"); add("keyUp"); 
        add("controlKeyDown"); add("controlKeyUp");
        add("shiftKeyDown"); add("shiftKeyUp");
    }};
    
    /**
     * Order matters: parse() checks the converted operator, and its first-argument test relies on
     * operand1 already being in operands when operand2 is parsed; postConvert needs the full list.
     */
    public Operation(String operator, String operand1, String operand2, 
                      SeleneseTestCaseParser parser) {
        this.parser = parser;
        this.operator = operator;
        operands = new ArrayList<>();
        preConvertSeleneseCommandToWebDriver();
        Object parsed1 = parse(operand1);
        // A list result from a table locator is flattened into locator, row and column; a null
        // operand adds nothing.
        if (parsed1 instanceof List) {
            for (Object operand : (List<?>)parsed1) {
                operands.add(operand);            
            }
        } else if (parsed1 != null) {
            operands.add(parsed1);            
        }
        Object parsed2 = parse(operand2);
        if (parsed2 instanceof List) {
            for (Object operand : (List<?>)parsed2) {
                operands.add(operand);            
            }
        } else if (parsed2 != null) {
            operands.add(parsed2);            
        }
        postConvertSeleneseCommandToWebDriver();
    }

    private Object parse(String operand) {
        if (operand == null) {
            return null;
        }
        // Keeps the text as written, leading backslash included, for any String result; locator
        // detection uses the stripped form.
        String stringOperand = operand;
        if (operand.startsWith("\\")) {
            operand = operand.substring(1);
        }
        if (operand.startsWith("//")) {
            operand = "xpath=" + operand;
        }
        // Prefixes match case-insensitively, but the value is cut from the original casing.
        final String lcOperand = operand.toLowerCase();
        if (lcOperand.startsWith("sclocator=")) {
            operand = operand.substring(10);
            // For *Table operators the trailing ".row.col" is split off; the greedy group takes
            // the last two numbers, e.g. "scLocator=grid.2.5" gives locator "grid", 2L and 5L.
            // Without a match it falls back to a plain scLocator.
            if (operator.endsWith("Table")) {
                // scLocator, rowNum, and colNum
                Pattern p = Pattern.compile("(.*)\\.(\\d+)\\.(\\d+)");
                final Matcher m = p.matcher(operand);
                if (m.find()) {
                    return new ArrayList<Object>() {{  
                        add(ByScLocator.scLocator(m.group(1)));
                        add(Long.parseLong(m.group(2)));
                        add(Long.parseLong(m.group(3)));
                    }};
                }
            }
            return ByScLocator.scLocator(operand);
        } else if (lcOperand.startsWith("id=")) {
            return By.id(operand.substring(3));
        } else if (lcOperand.startsWith("name=")) {
            return By.name(operand.substring(5));
        } else if (lcOperand.startsWith("identifier=")) {
            return ByIdentifier.identifier(operand.substring(11));
        } else if (lcOperand.startsWith("xpath=")) {
            return By.xpath(operand.substring(6));
        } else if (lcOperand.startsWith("link=")) {
            return By.linkText(operand.substring(5));
        } else if (lcOperand.startsWith("css=")) {
            return By.cssSelector(operand.substring(4));
        }
        // Aliases are renamed to Keys enum names, e.g. ${KEY_ESC} to ${KEY_ESCAPE}, so
        // Keys.valueOf() in execute() can resolve them.
        if (isSendKeys()) {
            stringOperand = stringOperand
                .replaceAll("\\$\\{KEY_ESC\\}", "\\${KEY_ESCAPE}")
                .replaceAll("\\$\\{KEY_CTRL\\}", "\\${KEY_CONTROL}")
                .replaceAll("\\$\\{KEY_BACKSPACE\\}", "\\${KEY_BACK_SPACE}");
        }
        // Keep the operands of store* commands (other than plain "store")
        // as strings.
        if (isStore(false) && !isStore(true)) {
            return stringOperand;
        }
        for (int i=0; i<stringOnlyOperators.length; i++) {
            if (operator.startsWith(stringOnlyOperators[i])) {
                return stringOperand;
            }
        }
        // Don't parse the first argument of operations that take an
        // expression.
        if (("waitForHoverText".equals(operator) || takesJavaScript()) &&
            operands.size()==0)
        {
            return stringOperand;
        }
        // "TRUE" gives Boolean.TRUE and "007" gives 7L; decimals such as "1.5" stay Strings.
        if (isBoolean(operand)) {
            return Boolean.valueOf(operand);
        } else if (isLong(operand)) {
            return Long.parseLong(operand);
        } else {
            return stringOperand;
        }
    }

    protected static boolean isBoolean(String operand) {
        return "true".equalsIgnoreCase(operand) || 
               "false".equalsIgnoreCase(operand);
    }

    protected static boolean isInteger(String operand) {
        try {
            Integer.parseInt(operand);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    protected static boolean isLong(String operand) {
        try {
            Long.parseLong(operand);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    protected static boolean isDouble(String operand) {
        try {
            Double.parseDouble(operand);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    
    /**
     * Trims first; unparsable text yields 0, e.g. " 12 " gives 12 but "1.5" gives 0.
     */
    protected static Integer parseInt(String input) {
        try {
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    protected static Double parseDouble(String input) {
        try {
            return Double.parseDouble(input.trim());
        } catch (NumberFormatException nfe) {
            return 0.0;
        }
    }

    /**
     * Thrown by getElements() for unbalanced brackets and caught by isDoubleList().
     */
    private static class ArrayFormatException extends RuntimeException {
    }
    
    // Utility "parser" for isDoubleList() and parseDoubleList()
    private static List<String> getElements(String content) {
        // Splits on top-level commas only, keeping nested lists whole: "1, [2, 3], 4" gives "1",
        // "[2, 3]", "4". An empty string gives an empty list, and a trailing comma adds no empty
        // element.
        List<String> elements = new ArrayList<>();
        int searchOffset = 0;
        int elementOffset = 0;
        while (elementOffset < content.length()) {
            int comma = content.indexOf(",", searchOffset);
            int array = content.indexOf("[", searchOffset);
            if (comma < 0) {
                elements.add(content.substring(elementOffset).trim());
                break;
            } else if (array >= 0 && comma >= array) {
                // Continue until we pop out of any sub-nesting of arrays
                int level = 0;
                searchOffset = array;
                while (searchOffset < content.length()) {
                    // The break on reaching level zero leaves only the switch; the break after the
                    // switch then ends the scan, leaving searchOffset just past the matching "]".
                    switch (content.charAt(searchOffset++)) {
                    case '[':
                        level++;
                        continue;
                    case ']':
                        if (--level == 0) {
                            break;
                        }
                        continue;
                    default: 
                        continue;
                    }
                    break;
                }
                if (level != 0) {
                    // unbalanced brackets
                    throw new ArrayFormatException();
                }
                // Nothing is added yet: elementOffset still marks the element start, and the next
                // comma search starts after the list.
                continue;
            } else {
                elements.add(content.substring(elementOffset, comma).trim());
                searchOffset = elementOffset = comma + 1;
            }
         }
        return elements;
    }

    /**
     * The operand must be wrapped in brackets, whitespace allowed; each element must be a double
     * or a nested list. "[1.5, [2, 3]]" and "[]" pass, "[a]" and "[1" fail.
     */
    protected static boolean isDoubleList(String operand) {
        if (!operand.matches("(?:\\s)*\\[.*\\](?:\\s)*")) {
            return false;
        }
        operand = operand.replaceFirst("(?:\\s)*\\[(.*)\\](?:\\s)*", "$1");
        try {
            for (String element : getElements(operand)) {
                if (!(isDouble(element) || isDoubleList(element))) {
                    return false;
                }
            }
        } catch (ArrayFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns a raw list mixing Double values and nested lists, in element order.
     */
    protected static List parseDoubleList(String operand) {
        // Assumes that isDoubleList(operand) has already been checked.
        operand = operand.replaceFirst("(?:\\s)*\\[(.*)\\](?:\\s)*", "$1");
        List result = new ArrayList();
        for (String element : getElements(operand)) {
            result.add(isDouble(element) ? parseDouble(element) : parseDoubleList(element));
        }
        return result;
    }
    
    /**
     * True only once postConvert has reduced the operands to the single value to store.
     */
    private boolean useAdvancedVars() {
        return parser.getAdvancedVars() && operands.size() == 1;
    }
    
    public boolean isStore(boolean strict) {
        return strict ? "store".equals(operator) : operator.startsWith("store");
    }
    public boolean isVerify() {
        return operator.startsWith("verify");
    }
    public boolean isWaitFor() {
        return operator.startsWith("waitFor");
    }
    public boolean isAssert() {
        return operator.startsWith("assert");
    }
    public boolean isSendKeys() {
        return operator.startsWith("sendKeys");
    }
    public boolean isMouseUp() {
        return operator.startsWith("mouseUp");
    }
    public boolean isMouseDown() {
        return operator.startsWith("mouseDown");
    }
    public boolean isWaitForVisible() {
        return isWaitFor() && operator.contains("Visible");
    }
    public boolean isVerifyNotValue() {
        return operator.startsWith("verifyNotValue");
    }
    /**
     * ("x", "hello world") swaps, ("x", "y") does not because both look like names, and (5L, "x")
     * does not because the first is not a String.
     */
    public boolean shouldSwapStoreOperands(Object operand1, Object operand2) {
        // Swap when the first operand looks like a variable name and the
        // second one does not.
        return !((operand2 instanceof String && 
                 ((String)operand2).matches("[A-Za-z_]+")) || 
                !(operand1 instanceof String && 
                 ((String)operand1).matches("[A-Za-z_]+")));
    }
    public boolean isVerifyNotElementSizeOrPosition() {
        return operator.startsWith("verifyNotElementWidth")  ||
               operator.startsWith("verifyNotElementHeight") ||
               operator.startsWith("verifyNotElementPosition");
    }
    
    /**
     * Any operator containing "Eval" counts, which also covers getEval produced from runScript.
     */
    public boolean takesJavaScript() {
        if (operator.contains("Eval")) {
            return true;
        } else
            switch(operator) {
            case "runScript":
            case "waitForCondition":
                return true;
        }
        return false;
    }

    public Object execute() throws Exception {
        List<Object> args = new ArrayList<Object>();
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (Object operand : operands) {
            if (operand instanceof String) {
                // Key placeholders become WebDriver key characters before variables are expanded.
                if (isSendKeys()) {
                    operand = convertSeleneseKeysToWebDriver((String)operand);
                }
                // Javascript wants the raw result of expanding vars, so that 
                // 8 and "8" and "\"8\"" are all distinct on the rhs of
                // storeEval, while for non-javascript contexts the convention
                // is that "$string$" does *not* include any quote marks.
                boolean targetJavaScript = takesJavaScript() && args.isEmpty();
                operand = parser.expandVariables((String)operand, 
                                                 targetJavaScript);
                // Converted so the script argument's runtime type is String when matching method
                // parameters.
                if (targetJavaScript) {
                    operand = operand.toString();
                }
            }
            args.add(operand);
            // Parameter matching uses these runtime classes, with autoboxing, so Long, Integer and
            // Boolean operands match long, int and boolean parameters.
            types.add(operand.getClass());
        }
        // A plain 'store' just binds the value to the variable.
        if (isStore(true) && andStore != null) {
            parser.storeVariable(andStore, args.get(0), useAdvancedVars());
            return true;
        }
        Class<?>[] typesArray = new Class<?>[types.size()];
        typesArray = types.toArray(typesArray);
        final Class<SmartClientWebDriver> driverClass = SmartClientWebDriver.class;
        // Only methods declared directly on SmartClientWebDriver are searched; the first one with
        // the same name, parameter count and assignable types is invoked.
        for (Method method : driverClass.getDeclaredMethods()) {
            if (!method.getName().equals(operator)) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length == typesArray.length &&
                ClassUtils.isAssignable(typesArray, params, true))
            {
                // Needed so non-public declared methods can be invoked.
                method.setAccessible(true);
                try {
                    // Without a driver, a matching method still counts as success and true is
                    // returned, so a command with no match still ends in NoSuchMethodException.
                    if (parser.hasDriver()) {
                        Object result = method.invoke(parser.getDriver(), 
                                                      args.toArray());
                        // Negation happens before storing, so the variable receives the negated
                        // value.
                        if (invert && result instanceof Boolean) {
                            result = !((Boolean)result);
                        }
                        if (andStore != null) {
                            parser.storeVariable(andStore, result,
                                    useAdvancedVars());
                        }
                        return result;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    printError("!!! Problem executing: " + this);
                    throw e;
                } finally {
                    // Runs after success or failure alike; the three-second pause only happens
                    // with a driver.
                    if (andWait) { 
                        printError("!!! Webdriver implictly waits and doesn't 100% support: " + operator + "AndWait");
                        if (parser.hasDriver()) {
                            Thread.sleep(3000);
                        }
                    }
                }
            }
        }
        // Reached when no declared method matched; the message lists each operand with its class
        // name.
        throw new NoSuchMethodException("No match for: " + this);
    }

    public boolean getAndWait() {
        return andWait;
    }

    private void preConvertSeleneseCommandToWebDriver() {
        if (operator.endsWith("AndWait")) {
            // "clickAndWait" becomes "click" with andWait set.
            operator = operator.substring(0, operator.indexOf("AndWait"));
            andWait = true;
        }
        // Every operator except assertEval and assertNotEval has "assert" renamed to "verify",
        // e.g. "assertNotText" becomes "verifyNotText".
        switch(operator.replace("Not", "")) {
        case "assertEval":
            break;
        default:
            operator = operator.replace("assert", "verify");
        }
        // These drop "Not" and invert the result, e.g. "verifyTextNotPresent" runs
        // verifyTextPresent and negates it.
        switch(operator) { 
        case "verifyNotText":
        case "verifyNotTitle":
        case "verifyNotVisible":
        case "verifyNotChecked":
        case "verifyTextNotPresent":
        case "verifyElementNotPresent":
        case "verifyNotElementClickable":
        case "verifyNotElementReadyForKeyPresses":
            invert = true; 
            operator = operator.replace("Not", "");
            break;
        }

        // Prefix checks cover the verifyNotValue and verifyNotElement size and position family,
        // not just the names above. Each prefix starts with a lower-case "verify", so it also
        // matches after the assert to verify rename.
        if (isVerifyNotValue() || isVerifyNotElementSizeOrPosition()) {
            // e.g. "verifyNotElementWidth" becomes "verifyElementWidth" with the result inverted.
            operator = operator.replace("Not", "");
            invert = true;
        } else {
            switch(operator) { 
            case "verifyVisible":
                // "verifyVisible" becomes "verifyElementVisible".
                operator = "verifyElement" + operator.substring(6);
                break;        
            }
            // "waitForNotVisible" becomes "waitForElementNotVisible".
            if (isWaitForVisible()) {
                operator = operator.replace("waitFor", "waitForElement");
            } else if (isMouseUp()) {
                // "mouseUpAt" becomes "releaseAt" and "mouseDownAt" becomes "clickAndHoldAt", so
                // their coordinates are split later in postConvert.
                operator = operator.replace("mouseUp", "release");
            } else if (isMouseDown()) {
                operator = operator.replace("mouseDown", "clickAndHold");
            } else if (operatorMap.containsKey(operator)) {
                operator = operatorMap.get(operator);
            }
        }

    }

    private void postConvertSeleneseCommandToWebDriver() {
        // May be null; the open and exampleOpen branches check it before use.
        final SeleneseTestOptions options = parser.getOptions();
        int nOperands = operands.size();
        Object operand1 = nOperands >= 1 ? operands.get(0) : null;
        Object operand2 = nOperands >= 2 ? operands.get(1) : null;
        // Expected order is:
        //
        //    store $value as $variable
        //
        // If the first operand looks like a variable name and the second
        // does not, swap them.
        //
        if (isStore(false) && 
            nOperands == 2 &&
            shouldSwapStoreOperands(operand1, operand2))
        {
            // List.set returns the previous element, so these lines swap both the list and the
            // locals: ("x", "hello") becomes ("hello", "x") with operand1 "hello".
            operand2 = operands.set(0, operand2);
            operand1 = operands.set(1, operand1);
        }
        switch(operator) {
        case "exampleOpen":
            // Re-write "exampleOpen showcase example_id" as an open of the
            // autoTest URL for that example
            if (options != null && nOperands == 2) {
                // Values set in the options take precedence over the command's own operands.
                String showcase = options.getShowcase();
                if (showcase == null) {
                    showcase = (String)operand1;
                }
                String mappedId = options.getMappedId();
                if (mappedId == null) {
                    mappedId = (String)operand2;
                }
                operands.clear();
                // Only "smartgwt" selects index.html; any other showcase selects
                // SmartClient_Explorer.html. Control then falls into the open case, whose autoTest
                // rewrite is skipped because the operator is still "exampleOpen".
                String url = "smartgwt".equals(showcase) ? 
                    "index.html" : "SmartClient_Explorer.html";
                operands.add(parser.getAutoTestURL(url, mappedId));
            } // else fall-thru
        case "open":
            // Turn the URL into an autoTest URL when auto-testing, add
            // authentication credentials, then change the operation to
            // WebDriver's "get".
            if ("open".equals(operator) && options != null && 
                options.isAutoTest()) 
            {
                // The autoTest rewrite applies only to a literal open; without options only the
                // rename to get happens.
                operands.set(0, parser.getAutoTestURL((String)operands.get(0), 
                                                       null));
            }
            operator = "get";
            if (options != null) {
                operands.set(0, parser.getAuthenticatedURL((String)operands.get(0)));
                // A lone URL gets the maximize flag as a second argument, so get receives (url,
                // boolean).
                if (operands.size() == 1)
                    operands.add((boolean)options.getMaximize());
            }
            break;
        case "store":
            // Storing into a known setter API variable calls its setter
            // with the first operand instead.
            if (nOperands == 2 &&
                operands.get(1) instanceof String &&
                ArrayUtils.contains(setterApiVariables, operands.get(1))) {
                // The variable name is capitalized into a setter and removed, leaving only the
                // value, e.g. setValueTolerance(5L).
                operator = "set" + StringUtils.capitalize((String)operands.get(1));
                operands.remove(1);
            }
            break;
        case "storeExpression":
            // "storeExpression javascript{ ... }" becomes a storeEval of
            // the enclosed script.
            if (operand1 instanceof String) {
                String operand = (String)operand1;
                if (operand.startsWith("javascript{") && operand.endsWith("}")) { 
                    // Strips the 11-character "javascript{" prefix and the final brace:
                    // "javascript{1+1}" leaves "1+1".
                    operands.set(0, operand.substring(11, operand.length()-1));
                    operator = "storeEval";
                }
            }
            break;
        case "runScript":
            // The script is evaluated through getEval.
            if (operand1 instanceof String) {
                operands.set(0, (String)operand1);
                operator = "getEval";
            }
            break;
        case "setSpeed":
            if (operand1 instanceof Long) {
                // Only a Long delay in milliseconds is applied; other operand types are ignored.
                parser.setSpeed((Long)operand1);
                printError("!!! Emulation will now add a " + operand1 + 
                          "ms delay between Selenese commands");
            }
            break;
            // Turn X,Y into separate args:
        case "releaseAt":
        case "mouseMoveAt":
        case "clickAt":
        case "clickAndHoldAt": {
            int xOffset = 0;
            int yOffset = 0;
            // "clickAt loc 10,+5" becomes (loc, 10, 5) after removing plus signs; without a
            // coordinate operand the offsets are (0, 0).
            if (nOperands == 2) {
                String xy[] = ((String)operand2).replace("+", "").split(","); 
                xOffset = parseInt(xy[0]);
                yOffset = parseInt(xy[1]);
                operands.remove(1);
            }
            // Added as Integer objects so reflection matches int parameters.
            operands.add(xOffset);
            operands.add(yOffset);
            break;
        }
        case "sendKey":
            // "sendKey loc ENTER" becomes sendKeys(loc, "${KEY_ENTER}"); a single character is
            // sent literally.
            if (nOperands==2 && operand2 instanceof String) {
                operator = "sendKeys";
                if (((String)operand2).length()>1) 
                    operand2 = "${KEY_" + operand2 + "}"; // Requires ALL CAPS
                operands.set(1, operand2);
            }
            break;
        }
        // For store* commands with two operands, the second operand names
        // the variable that receives the result.
        nOperands = operands.size();
        operand1 = nOperands >= 1 ? operands.get(0) : null;
        operand2 = nOperands >= 2 ? operands.get(1) : null;
        if (isStore(false) && nOperands == 2) {
            switch(operator) {
            case "storeEval":
            case "storeValue":
                // With advanced variables, storeEval and storeValue keep their name and both
                // operands; andStore is still set below.
                if (parser.getAdvancedVars()) {
                    break;          // storeVariable instead
                }
            default:
                // Without a break this falls into the store case: "storeText loc v" calls
                // getText(loc) and stores into v.
                operator = "get" + operator.substring(5);
            case "store":
                // Only the value or locator remains as an argument; the variable name moves to
                // andStore.
                operands.clear();
                operands.add(operand1);
                break;
            }
            andStore = (String)operand2;
        }
    }

    /**
     * Each ${KEY_NAME} is replaced by that Keys constant's character; the matcher is rebuilt after
     * each replacement because it scans the old string. An unknown name makes Keys.valueOf throw.
     */
    private String convertSeleneseKeysToWebDriver(String operand) {
        Pattern p = Pattern.compile("\\$\\{KEY_([A-Z_]+)\\}");
        Matcher m = p.matcher(operand);
        while(m.find()) {
            Keys currentKey = Keys.valueOf(m.group(1));
            operand = m.replaceFirst(currentKey.toString());
            m = p.matcher(operand);
        }
        return operand;
    }

    /**
     * e.g. storeText gives "v = driver.getText(...);", a plain store gives "v = value;", and an
     * inverted verify gives "!driver.verify...(...);".
     */
    public String toJavaString() {
        String result = "";
        for (int i=0; i<operands.size(); i++) {
            if (i > 0) {
                result += ", ";
            }
            Object operand = operands.get(i);
            result += toJavaString(operand, operator, i);
        }
        if (!isStore(true)) {
            result = "driver." + operator + "(" + result + ")";
        }
        if (invert) {
            result = "!" + result;
        }
        if (andStore != null) {
            if (useAdvancedVars()) {
                result =
                    "driver.storeVariable(\"" + andStore + "\", " + result + ")";
            }
            result = andStore + " = " + result;
        }
        return result + ";";
    }
    
    private String toJavaString(Object operand, String operator, int index) {
        // The first operand of a command that takes JavaScript is a script
        boolean targetJavaScript = index == 0 && takesJavaScript();
        if (operand instanceof ByScLocator) {
            return ((ByScLocator)operand).toJavaString();
        } else if (operand instanceof String) {
            // Quotes are escaped first; key strings bypass variable replacement.
            operand = "\"" + ((String)operand).replace("\"", "\\\"") + "\"";
            if (isSendKeys()) {
                return seleneseKeysToJavaString((String)operand);
            }
            return parser.replaceVarsWithJava((String)operand, targetJavaScript);
         } else if (operand instanceof Long) {
            // The "L" suffix keeps the literal a long so the same overload is chosen as at
            // runtime.
            return operand.toString() + "L";
        } else {
            return operand.toString();
        }
    }

    /**
     * Turns placeholders into string concatenation and drops empty pieces: "\"a${KEY_ENTER}\""
     * gives "\"a\" + Keys.ENTER", and "\"${KEY_TAB}${KEY_ENTER}\"" gives "\"\" + Keys.TAB +
     * Keys.ENTER".
     */
    private String seleneseKeysToJavaString(String operand) {
        Pattern p = Pattern.compile("\\$\\{KEY_([A-Z_]+)\\}");
        Matcher m = p.matcher(operand);
        if (!m.find()) {
            return operand;
        }
        operand = m.replaceAll("\" + Keys.$1 + \"");
        operand = operand.replaceAll("^\"\"\\s*\\+\\s*|\\s*\\+\\s*\"\"$", "");
        operand = operand.replaceAll("\\s*\\+\\s*\"\"\\s*\\+\\s*", " + ");
        // A leading empty string keeps an all-key expression typed as String.
        if (operand.indexOf("\"") < 0) {
            operand = "\"\" + " + operand;
        }
        return operand;
    }
    
    /**
     * Gives "operator(value/Type, ...)", used in error messages, e.g. "clickAt(..., 10/Integer,
     * 5/Integer)".
     */
    @Override
    public String toString() {
        String result = operator + "(";
        for (int i=0; i<operands.size(); i++) {
            if (i > 0) {
                result += ", ";
            }
            Object operand = operands.get(i);
            result += operand + "/" + operand.getClass().getSimpleName();
        }
        return result + ")";
    }

    public String getOperator() {
        return operator;
    }
    
    /**
     * Returns null for an index past the end.
     */
    Object getOperand(int i) {
        return operands.size() > i ? operands.get(i) : null;
    }

    void printError(String message) {
        parser.getErrorStream().println(message);
    }
}
