package dalrarel.core.util;

/**
 * Writes the library's diagnostic messages to the standard error stream.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String message) {
        System.err.println(message);
    }
}
