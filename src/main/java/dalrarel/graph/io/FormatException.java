package dalrarel.graph.io;

import java.io.IOException;

/**
 * Thrown when stored data does not have the expected format.
 */
public class FormatException extends IOException {
    public FormatException() {
        super("Unknown data format");
    }

    public FormatException(String message) {
        super(message);
    }

    public FormatException(byte expected, byte found) {
        super("Expected format version " + expected + ", found " + found);
    }
}
