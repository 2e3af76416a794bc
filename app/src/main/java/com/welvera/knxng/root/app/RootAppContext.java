/*
 * Resolves HttpService resource requests against the classpath. A request for the root folder
 * itself is sent to its index.html and labelled as HTML.
 */
package com.welvera.knxng.root.app;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public class RootAppContext implements HttpContext {

    private static final String URL_PREFIX = "/";
    private static final String URL_INDEX = "/index.html";
    private static final String MIME_TYPE_HTML = "text/html";

    private String rootPath;

    public RootAppContext() {
    }

    public RootAppContext(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public String getMimeType(final String resource) {
        // For rootPath /bin/rootapp, only /bin/rootapp/ matches; returning null lets the HTTP
        // service determine the type itself.
        if (null != rootPath && !rootPath.isEmpty() && resource.equals(rootPath + URL_PREFIX))
            return MIME_TYPE_HTML;
        else
            return null;
    }

    @Override
    public URL getResource(final String resource) {
        String filePath = resource;
        // A request for the root directory is served by its index page
        if (null != rootPath && !rootPath.isEmpty() && resource.equals(rootPath + URL_PREFIX))
            filePath = rootPath + URL_INDEX;

        return this.getClass().getResource(filePath);
    }

    @Override
    public boolean handleSecurity(final HttpServletRequest req, final HttpServletResponse res)
            throws IOException {
        // Creating the session here gives every request an HTTP session before it is served, and
        // returning true never blocks a request.
        req.getSession(true);
        return true;
    }
}
