package com.belvenix.io;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A file of the web application, by path; the "__USE_CONTAINER__" token stands for the servlet
 * container's root of the application.
 */
public class ISCFile {

    public static final String USE_CONTAINER = "__USE_CONTAINER__";

    /** The running web application's context, recorded at start-up. */
    public static ServletContext servletContext;

    /**
     * Used as the container root only when servletContext is null, or when getRealPath("/")
     * returns null for it.
     */
    private static String fallBackRootDir;

    private final File file;

    /**
     * The path is canonicalized once here, and the wrapped File never changes afterwards.
     */
    protected ISCFile(String path) {
        this.file = new File(canonicalizePath(path));
    }

    public static ISCFile newInstance(String path) {
        return new ISCFile(path);
    }

    /** The root that "__USE_CONTAINER__" stands for, or null while none is known. */
    static String containerRoot() {
        if (servletContext != null) {
            String real = servletContext.getRealPath("/");
            if (real != null) return real;
        }
        return fallBackRootDir;
    }

    public static void setFallBackRootDir(String dir) {
        fallBackRootDir = dir;
    }

    public static boolean isUnresolvedContainer(String path) {
        return path != null && path.contains(USE_CONTAINER);
    }

    /** The path with the container token replaced, or null when the container root is unknown. */
    public static String replaceUnresolvedContainer(String path) {
        if (!isUnresolvedContainer(path)) return path;
        String root = containerRoot();
        if (root == null) return null;
        // Trailing slashes and backslashes are stripped from the root, so root "/app/" with
        // "__USE_CONTAINER__/WEB-INF" gives "/app/WEB-INF", not "/app//WEB-INF".
        return path.replace(USE_CONTAINER, root.replaceAll("[/\\\\]+$", ""));
    }

    /** An absolute, normalized path with forward slashes, the container token resolved. */
    public static String canonicalizePath(String path) {
        if (path == null) return null;
        String resolved = replaceUnresolvedContainer(path);
        // When the container root is unknown, the token stays in the path and is resolved like an
        // ordinary relative name.
        if (resolved != null) path = resolved;
        // Relative paths resolve against the JVM working directory, and ".." segments are removed.
        // For example, "a\\b\\..\\c" with working directory "/srv" gives "/srv/a/c".
        return Paths.get(path.replace('\\', '/')).toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    public boolean exists() {
        return file.exists();
    }

    public long lastModified() throws IOException {
        // File.lastModified returns 0 for a missing file and does not throw IOException.
        return file.lastModified();
    }

    public String getName() {
        return file.getName();
    }

    public String getCanonicalPath() throws IOException {
        return file.getCanonicalPath().replace('\\', '/');
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public String getAsString() throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The file at a path, canonicalized as {@link #canonicalizePath} does. */
    public static File getCanonicalFile(String path) {
        return new File(canonicalizePath(path));
    }

    public static InputStream getCanonicalInputStream(String path) throws IOException {
        return new FileInputStream(getCanonicalFile(path));
    }

    /**
     * The files under dir (and its subfolders when recursive) whose name matches the pattern, as
     * canonical paths; null when dir is not a folder. The pattern is a regular expression matched
     * against the whole name (".*foo.js" matches names ending in "foo.js"); a pattern that is no
     * valid regular expression, such as "*", is read as a glob ("*" any characters, "?" one).
     */
    public static List<String> find(String dir, boolean recursive, String pattern) {
        Pattern regex;
        try {
            regex = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            StringBuilder glob = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                // Only patterns that fail to compile reach this branch. "*.js" fails and becomes
                // ".*" followed by a quoted "." and "js". "a*.js" compiles, so it is used as a
                // regex.
                if (c == '*') glob.append(".*");
                else if (c == '?') glob.append('.');
                else glob.append(Pattern.quote(String.valueOf(c)));
            }
            regex = Pattern.compile(glob.toString());
        }
        List<String> found = new ArrayList<String>();
        if (!collect(getCanonicalFile(dir), recursive, regex, false, found)) return null;
        return found;
    }

    /**
     * The files under dir (and its subfolders when recursive) whose canonical path contains a
     * match of the regular expression; null when dir is not a folder.
     */
    public static List<String> ffind(String dir, boolean recursive, String regex) {
        List<String> found = new ArrayList<String>();
        // The regex is compiled as given, so an invalid one throws PatternSyntaxException. find()
        // is used instead of matches(), so "/js/" selects every file under any "js" folder.
        if (!collect(getCanonicalFile(dir), recursive, Pattern.compile(regex), true, found)) return null;
        return found;
    }

    private static boolean collect(File dir, boolean recursive, Pattern pattern, boolean byPath, List<String> found) {
        // listFiles returns null when dir is not a readable folder. At the top level this makes
        // find and ffind return null. The result of recursive calls is ignored, so unreadable
        // subfolders are skipped.
        File[] children = dir.listFiles();
        if (children == null) return false;
        // Sorting fixes the output order: entries are visited by path, depth-first, and a
        // subfolder's files come at its place in that order.
        Arrays.sort(children);
        for (File child : children) {
            String path = child.getAbsolutePath().replace('\\', '/');
            if (child.isDirectory()) {
                if (recursive) collect(child, true, pattern, byPath, found);
            } else if (byPath ? pattern.matcher(path).find() : pattern.matcher(child.getName()).matches()) {
                found.add(path);
            }
        }
        return true;
    }
}
