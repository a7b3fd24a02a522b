package dalrarel.core.layout;

/**
 * The box of a node: its upper left corner and its size.
 */
public interface NodeLayout {
    double getX();

    double getY();

    double getWidth();

    double getHeight();
}
