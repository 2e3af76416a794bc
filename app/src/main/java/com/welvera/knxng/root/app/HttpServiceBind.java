/*
 * Publishes bundled static files through the OSGi HttpService when the component activates, and
 * withdraws them when it deactivates. Activation reads app.name, and optionally app.isroot, from a
 * classpath properties file. It then maps the URL alias /<name> to the resource folder /bin/<name>
 * through a RootAppContext. Fields record which aliases were registered so that deactivation
 * removes the same ones.
 */
package com.welvera.knxng.root.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@SuppressWarnings("unused")
public class HttpServiceBind {

    private static final String PROPERTIES_FILE_PATH = "/application.properties";

    private static final String PATH_PREFIX = "/bin/";
    private static final String URL_PREFIX = "/";

    private String urlValue;

    private boolean rootRegistered;

    @Reference
    HttpService httpService;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Activate
    protected void activate(final ComponentContext ctxt) {
        registerResources();
    }

    @Deactivate
    protected void deactivate(final ComponentContext ctxt) {
        unregisterResources();
    }

    private void registerResources() {
        Properties properties = new Properties();
        try (InputStream propertiesStream = this.getClass().getResourceAsStream(PROPERTIES_FILE_PATH)) {
            properties.load(propertiesStream);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        String appName = properties.getProperty("app.name");
        // Both an empty and an absent app.name fail activation here, before any alias is
        // registered.
        if ("".equals(appName) || null == appName) {
            throw new IllegalArgumentException(
                    "app.name has no default value and should be set in the build command. Ex: mvn [...] -Dapp.name=rootapp");
        }

        // For app.name rootapp, this gives the resource path /bin/rootapp and the alias /rootapp.
        String pathValue = PATH_PREFIX + appName;
        urlValue = URL_PREFIX + appName;
        RootAppContext ctx = new RootAppContext(pathValue);
        try {
            httpService.registerResources(urlValue, pathValue, ctx);
            // Optionally also serve the app at the server root
            if (Boolean.valueOf(properties.getProperty("app.isroot"))) {
                // The same context and folder are reused for the alias /, so both URLs serve
                // identical files; Boolean.valueOf yields false when the property is missing.
                httpService.registerResources(URL_PREFIX, pathValue, ctx);
                rootRegistered = true;
            }
        } catch (NamespaceException e) {
            // A NamespaceException is logged rather than thrown, so activation still succeeds; if
            // the second registration fails, rootRegistered stays false.
            logger.error("An error occured during binding of root app with http service.", e);
        }
    }

    private void unregisterResources() {
        httpService.unregister(urlValue);
        // rootRegistered makes sure / is only unregistered when activation actually registered it.
        if (rootRegistered) {
            httpService.unregister(URL_PREFIX);
            rootRegistered = false;
        }
    }

    protected void bindHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    protected void unbindHttpService(HttpService service) {
        if (httpService == service) {
            httpService = null;
        }
    }

}
