package io.norveto.sdk.configuration;

/**
 * Stand-in for the Norveto SDK's application properties: system properties first, then
 * environment variables of exactly the same name.
 */
public final class ApplicationProperties {
    private ApplicationProperties() {
    }

    public static String getProperty(String name) {
        String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value != null ? value : defaultValue;
    }
}
