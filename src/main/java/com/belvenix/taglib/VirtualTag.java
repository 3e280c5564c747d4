package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Base of the framework's JSP tags that write a definition (a DataSource, say) into the page.
 * With <code>virtualize="true"</code> the tag writes no definition, only a script element that
 * loads it by name from the DataSourceLoader servlet
 * (<code>&lt;isomorphicPathRootRelative&gt;/DataSourceLoader</code>) when the page runs.
 */
public abstract class VirtualTag extends TagSupport {

    protected static Logger log = new Logger(VirtualTag.class.getName());

    protected boolean virtualize = false;

    public void setVirtualize(boolean virtualize) { this.virtualize = virtualize; }
    public boolean getVirtualize() { return virtualize; }

    /** Makes sure the framework is initialized before the tag uses it. */
    protected void init() {
        ISCInit.go(getClass());
    }

    /** Writes the script element that loads the definition named id; the tag's body is skipped. */
    protected int virtualizeTag(String type, String id) throws JspException {
        String root = Config.getGlobal().getString("isomorphicPathRootRelative");
        String contextPath = ((HttpServletRequest) pageContext.getRequest()).getContextPath();
        // With context path "/app", the setting unset and id "my ds", src is
        // "/app/isomorphic/DataSourceLoader?dataSource=my+ds"; URLEncoder writes a space as "+".
        String src = contextPath + "/" + (root == null ? "isomorphic" : root) + "/DataSourceLoader?dataSource="
                   + URLEncoder.encode(id, StandardCharsets.UTF_8);
        try {
            pageContext.getOut().write("<script src=\"" + src + "\"></script>");
        } catch (IOException e) {
            throw new JspException("Failed to write the loader of " + type + " " + id, e);
        }
        // The body is skipped, so nothing inside the tag is written alongside the loader.
        return SKIP_BODY;
    }

    @Override
    public void release() {
        super.release();
        // Containers may reuse tag instances, so virtualize is reset to keep it from carrying over
        // to the next use.
        virtualize = false;
    }
}
