package jetbrains.youtrack.spring.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base servlet of a web application. While it serves a request, that request is given to any
 * code on the thread by {@link #getRequest()}.
 */
public abstract class BaseApplication extends HttpServlet {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    /**
     * Scheme, host and port as the client asked for them, then the context path.
     */
    public static String getFullContextPath() {
        final HttpServletRequest request = getRequest();
        final StringBuffer url = request.getRequestURL();
        return url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath();
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        REQUEST.set(request);
        try {
            super.service(request, response);
        } finally {
            REQUEST.remove();
        }
    }
}
