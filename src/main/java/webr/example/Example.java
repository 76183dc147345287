package webr.example;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.youtrack.spring.controller.BaseApplication;
import jetbrains.youtrack.spring.runtime.ServiceLocator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.context.support.GenericApplicationContext;

import webr.framework.url.HostToBaseUrlConfiguration;
import webr.framework.url.UrlUtil;

/**
 * Serves GET /app/ui/...?path=P as plain text, one line a job of {@link UrlUtil}, each computed from P.
 * Arguments: the port (default 8080) and the base URL (default http://localhost:PORT/app).
 */
public class Example extends BaseApplication {

    public static void main(final String[] args) throws Exception {
        // With no arguments the port is 8080; a non-numeric first argument makes parseInt throw
        // NumberFormatException.
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // join blocks main until the server stops.
        start(port, args.length > 1 ? args[1] : "http://localhost:" + port + "/app").join();
    }

    /**
     * Port 0 lets Jetty pick a free port; ServiceLocator holds a single static context, so each
     * later start replaces the base URL seen by every running server.
     */
    public static Server start(final int port, final String baseUrl) throws Exception {
        final GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("hostToBaseUrlConfiguration", HostToBaseUrlConfiguration.class, baseUrl);
        // The context must be refreshed before any getBean call on it, or Spring throws
        // IllegalStateException.
        context.refresh();
        ServiceLocator.setApplicationContext(context);
        final ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/app");
        handler.addServlet(Example.class, "/ui/*");
        final Server server = new Server(port);
        server.setHandler(handler);
        server.start();
        return server;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // A missing path parameter becomes "", so every call below gets a non-null string.
        final String path = Objects.toString(request.getParameter("path"), "");
        final StringBuilder out = new StringBuilder();
        out.append(UrlUtil.getRootURI()).append('\n');
        out.append(UrlUtil.getGlobalBaseUrl()).append('\n');
        out.append(UrlUtil.getClasspathResourceUri(path)).append('\n');
        // The third and fourth output lines come from the same call; only the fourth runs with a
        // builder context whose localLinks is false.
        BuilderThreadContext.setBuilderThreadContext(new BuilderThreadContext(false));
        try {
            out.append(UrlUtil.getClasspathResourceUri(path)).append('\n');
        } finally {
            // Clearing in finally keeps a pooled request thread from carrying this context into
            // later requests.
            BuilderThreadContext.setBuilderThreadContext(null);
        }
        // The fifth line asks for the base URL as prefix, inside the root servlet, with path as
        // its elements.
        final UrlUtil.Url url = new UrlUtil.Url();
        url.setUrlPrefix(UrlUtil.UrlPrefix.BASE_URL);
        url.setInRootServlet(true);
        url.addPathElements(path);
        out.append(url.toURI()).append('\n');
        out.append(UrlUtil.Url.encodeURIComponent(path)).append('\n');
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().print(out);
    }
}
