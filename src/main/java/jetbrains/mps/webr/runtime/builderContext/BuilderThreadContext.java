package jetbrains.mps.webr.runtime.builderContext;

/**
 * The builder context of the current thread. Whoever builds output for a thread sets it and
 * clears it (with null) when done.
 */
public final class BuilderThreadContext {
    private static final ThreadLocal<BuilderThreadContext> CONTEXT = new ThreadLocal<BuilderThreadContext>();

    private final boolean localLinks;

    public BuilderThreadContext(final boolean localLinks) {
        this.localLinks = localLinks;
    }

    public static BuilderThreadContext getBuilderThreadContext() {
        return CONTEXT.get();
    }

    public static void setBuilderThreadContext(final BuilderThreadContext context) {
        CONTEXT.set(context);
    }

    public boolean hasLocalLinks() {
        return localLinks;
    }
}
