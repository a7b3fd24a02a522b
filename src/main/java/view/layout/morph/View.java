package view.layout.morph;

/**
 * A view that maps the pixels of its canvas to world coordinates.
 */
public interface View {
    double toWorldX(int x);

    double toWorldY(int y);
}
