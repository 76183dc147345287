/*
 * Builds URL strings for the web application. A Url collects path segments and a prefix mode, and
 * its toString joins the prefix, the current request's servlet path and the percent-encoded
 * segments. The current request comes from BaseApplication. setIsLocal chooses between the
 * configured global base URL and the request context path, based on the builder thread context.
 * encodeURIComponent rewrites URLEncoder output through a shared table of regex replacements that
 * is built on first use.
 */
package webr.framework.url;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.youtrack.spring.controller.BaseApplication;
import jetbrains.youtrack.spring.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public final class UrlUtil {

    private UrlUtil() {
    }

    public static String getClasspathResourceUri(final String resourcePath) {
        final Url url = new Url();
        url.setIsLocal();
        url.addPathElements(resourcePath);
        return url.toString();
    }

    public static String getRootURI() {
        final String res = BaseApplication.getFullContextPath();
        // Adds a trailing slash only when one is missing, so "/app" becomes "/app/" and "/app/" is
        // returned unchanged.
        return res.endsWith("/") ? res : res + "/";
    }

    public static String getGlobalBaseUrl() {
        // The cast assumes the bean registered under this name is a HostToBaseUrlConfiguration;
        // any other type throws ClassCastException here.
        final HostToBaseUrlConfiguration c = (HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration");
        return c.getBaseUrl();
    }

    public static final class Url {
        /**
         * With NO_PREFIX, toString prepends neither the base URL nor the context path until
         * setUrlPrefix or setIsLocal changes the mode.
         */
        private UrlPrefix myUrlPrefix = UrlPrefix.NO_PREFIX;
        private boolean inRootServlet = false;
        /**
         * Stays null until a non-null argument reaches addPathElements or addPathElement stores a
         * segment; while it is null, toString emits no path after the servlet path.
         */
        private List<String> myPathElements = null;

        public UrlPrefix getUrlPrefix() {
            return myUrlPrefix;
        }

        public void setUrlPrefix(final UrlPrefix urlPrefix) {
            myUrlPrefix = urlPrefix;
        }

        public void setIsLocal() {
            boolean hasHostPrefix = false;
            final BuilderThreadContext builderThreadContext = BuilderThreadContext.getBuilderThreadContext();
            // Without a builder thread context the mode falls back to CONTEXT_PATH; only a context
            // that reports no local links selects the absolute BASE_URL.
            if (builderThreadContext != null) {
                hasHostPrefix = !builderThreadContext.hasLocalLinks();
            }
            this.myUrlPrefix = hasHostPrefix ? UrlPrefix.BASE_URL : UrlPrefix.CONTEXT_PATH;
        }

        public void setInRootServlet(final boolean inRootServlet) {
            this.inRootServlet = inRootServlet;
        }

        public Url addPathElements(final String... pathElements) {
            for (final String pathElement : pathElements) {
                if (pathElement == null) {
                    continue;
                }
                if (myPathElements == null) {
                    myPathElements = new ArrayList<String>();
                }
                // Splitting on "/" lets one argument carry several segments: "/a//b" yields "",
                // "a", "", "b", and addPathElement drops the empty strings, so only a and b are
                // stored.
                for (final String s : pathElement.split("/")) {
                    addPathElement(s);
                }
            }
            return this;
        }

        public Url addPathElement(final String pathElement) {
            if (pathElement != null && pathElement.length() > 0) {
                if (myPathElements == null) {
                    myPathElements = new ArrayList<String>();
                }
                myPathElements.add(pathElement);
            }
            return this;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            // The request may be null outside request handling; then both the context path and the
            // servlet path are skipped, so a CONTEXT_PATH url with segment x renders as "/x".
            final HttpServletRequest request = BaseApplication.getRequest();
            switch (myUrlPrefix) {
                case BASE_URL:
                    builder.append(getGlobalBaseUrl());
                    break;
                case CONTEXT_PATH:
                    if (request != null) {
                        builder.append(request.getContextPath());
                    }
                    break;
                default:
                    break;
            }
            // For example, context "/app", servlet "/rest" and segment "x y" give
            // "/app/rest/x%20y"; setting inRootServlet drops the "/rest" part.
            if (request != null && !inRootServlet) {
                builder.append(request.getServletPath());
            }
            if (myPathElements != null) {
                for (final String pathElement : myPathElements) {
                    builder.append("/");
                    builder.append(encodeURIComponent(pathElement));
                }
            }
            return builder.toString();
        }

        private static class UrlReplacement {
            @NotNull
            private final Pattern pattern;
            @NotNull
            private final String replacement;

            public UrlReplacement(@NotNull final String pattern, @NotNull final String replacement) {
                this.pattern = Pattern.compile(pattern);
                this.replacement = replacement;
            }
        }

        /**
         * The table is filled lazily without locking, so concurrent first callers may each build
         * their own copy; the copies hold identical rules.
         */
        private static UrlReplacement[] URL_REPLACEMENTS = null;

        private static UrlReplacement[] getUrlReplacements() {
            UrlReplacement[] result = URL_REPLACEMENTS;
            if (result == null) {
                final List<UrlReplacement> replacementsList = new ArrayList<UrlReplacement>();
                // URLEncoder produces form encoding, and these rules move it toward URI component
                // style: a space becomes %20 instead of +, and ! ' ( ) ~ stay literal. A literal
                // plus in the input is already %2B, so the first rule affects only encoded spaces.
                replacementsList.add(new UrlReplacement("\\+", "%20"));
                replacementsList.add(new UrlReplacement("\\%21", "!"));
                replacementsList.add(new UrlReplacement("\\%27", "'"));
                replacementsList.add(new UrlReplacement("\\%28", "("));
                replacementsList.add(new UrlReplacement("\\%29", ")"));
                replacementsList.add(new UrlReplacement("\\%7E", "~"));
                replacementsList.add(new UrlReplacement(";", "%3B"));
                result = URL_REPLACEMENTS = replacementsList.toArray(new UrlReplacement[replacementsList.size()]);
            }
            return result;
        }

        public static String encodeURIComponent(final String s) {
            try {
                String r = URLEncoder.encode(s, "UTF-8");
                for (final UrlReplacement ur : getUrlReplacements()) {
                    r = ur.pattern.matcher(r).replaceAll(ur.replacement);
                }
                return r;
            } catch (UnsupportedEncodingException e) {
                return s;
            }
        }

        public URI toURI() {
            try {
                return new URI(toString());
            } catch (URISyntaxException e) {
                // The checked exception is wrapped so callers need no handling; a servlet or
                // context path containing characters that URI rejects surfaces here as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    public enum UrlPrefix {
        BASE_URL,
        CONTEXT_PATH,
        NO_PREFIX
    }
}
