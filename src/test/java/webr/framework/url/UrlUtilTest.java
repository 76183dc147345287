/*
 * Tests UrlUtil end to end: askExample starts Example on a free port with base URL BASE, fetches
 * one answer for a single path, and most tests each compare one line of it. The query decodes to
 * css//a b(c)+.css, so the expected values show how doubled slashes, spaces, parentheses and plus
 * signs come out. The server is shared by all tests and stopped once after them. Other tests build
 * Url objects directly, switch the thread's builder context, add a probe servlet to the running
 * handler, or restart with a malformed base URL.
 */
package webr.framework.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.youtrack.spring.controller.BaseApplication;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webr.example.Example;
import webr.framework.url.UrlUtil.Url;
import webr.framework.url.UrlUtil.UrlPrefix;

public class UrlUtilTest {
    private static final String BASE = "http://base.test/app";
    private static Server server;
    private static String root;
    private static String[] answer;

    @BeforeClass
    public static void askExample() throws Exception {
        server = Example.start(0, BASE);
        // The actual port is read back from the connector because start was asked for port 0.
        root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app/";
        answer = get(root + "ui/x?path=css//a%20b(c)%2B.css").split("\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String get(final String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void rootUriEndsInOneSlash() {
        // The root URI is expected to follow the request's own host and port, not BASE, and to end
        // in one slash.
        assertEquals(root, answer[0]);
    }

    @Test
    public void globalBaseUrl() {
        assertEquals(BASE, answer[1]);
    }

    @Test
    public void classpathResourceUri() {
        // Expected: context path /app, servlet path /ui, the doubled slash collapsed, the space as
        // %20, parentheses kept, the plus as %2B.
        assertEquals("/app/ui/css/a%20b(c)%2B.css", answer[2]);
    }

    @Test
    public void classpathResourceUriWithoutLocalLinks() {
        // Without local links the same path is expected under BASE instead of the context path.
        assertEquals(BASE + "/ui/css/a%20b(c)%2B.css", answer[3]);
    }

    @Test
    public void urlToUriInRootServlet() {
        // In the root servlet the /ui servlet path is expected to be left out.
        assertEquals(BASE + "/css/a%20b(c)%2B.css", answer[4]);
    }

    @Test
    public void encodeURIComponent() {
        // As a component, slashes are expected to be encoded as %2F.
        assertEquals("css%2F%2Fa%20b(c)%2B.css", answer[5]);
        assertEquals("!'()~*%3B%2B%20", Url.encodeURIComponent("!'()~*;+ "));
    }

    @Test
    public void setIsLocalPicksPrefixFromBuilderContext() {
        final Url url = new Url();
        // With no builder context the prefix is expected to be CONTEXT_PATH; localLinks true keeps
        // it, false switches it to BASE_URL.
        url.setIsLocal();
        assertEquals(UrlPrefix.CONTEXT_PATH, url.getUrlPrefix());
        try {
            BuilderThreadContext.setBuilderThreadContext(new BuilderThreadContext(true));
            url.setIsLocal();
            assertEquals(UrlPrefix.CONTEXT_PATH, url.getUrlPrefix());
            BuilderThreadContext.setBuilderThreadContext(new BuilderThreadContext(false));
            url.setIsLocal();
            assertEquals(UrlPrefix.BASE_URL, url.getUrlPrefix());
        } finally {
            BuilderThreadContext.setBuilderThreadContext(null);
        }
    }

    @Test
    public void addPathElementsDropsNullAndEmptySegments() {
        // Null, empty and slash-only pieces are expected to vanish, leaving "/a/b/c".
        assertEquals("/a/b/c", new Url().addPathElements(null, "a//b/", "/c").addPathElement("").toString());
    }

    @Test
    public void prefixAndServletPathInRequest() throws Exception {
        ((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(new BaseApplication() {
            @Override
            protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
                final Url url = new Url().addPathElement("a");
                final String noPrefix = url.toString();
                url.setInRootServlet(true);
                url.setUrlPrefix(UrlPrefix.CONTEXT_PATH);
                // Expected "/probe/a /app/a": with no prefix only the servlet path comes before
                // the element; in the root servlet with the context path prefix, /app does.
                response.getWriter().print(noPrefix + " " + url);
            }
        }), "/probe/*");
        assertEquals("/probe/a /app/a", get(root + "probe/"));
    }

    @Test
    public void toUriFailsUncheckedOnMalformedBaseUrl() throws Exception {
        // The server is started only to replace ServiceLocator's static context with a base URL
        // containing a space; stopping it leaves that context in place.
        Example.start(0, "http://bad host/app").stop();
        final Url url = new Url();
        url.setUrlPrefix(UrlPrefix.BASE_URL);
        try {
            url.toURI();
            fail();
        } catch (RuntimeException e) {
            // toURI is expected to wrap the URISyntaxException in an unchecked exception.
            assertTrue(e.getCause() instanceof URISyntaxException);
        }
    }
}
