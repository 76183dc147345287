package webr.framework.url;

/**
 * The configured base URL: absolute, with the context path, no trailing "/".
 */
public final class HostToBaseUrlConfiguration {
    private final String baseUrl;

    public HostToBaseUrlConfiguration(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
