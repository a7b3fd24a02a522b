package view.layout.morph;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A mouse handler of a view's canvas: hands presses, drags, releases and clicks of the left
 * button on in world coordinates. Subclasses override the methods they need; the others do
 * nothing.
 */
public class ViewMode extends MouseAdapter {
    private final View view;

    public ViewMode(View view) {
        this.view = view;
    }

    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            mousePressedLeft(view.toWorldX(e.getX()), view.toWorldY(e.getY()));
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            mouseDraggedLeft(view.toWorldX(e.getX()), view.toWorldY(e.getY()));
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            mouseReleasedLeft(view.toWorldX(e.getX()), view.toWorldY(e.getY()));
        }
    }

    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            mouseClicked(view.toWorldX(e.getX()), view.toWorldY(e.getY()));
        }
    }

    public void mousePressedLeft(double x, double y) {
    }

    public void mouseDraggedLeft(double x, double y) {
    }

    public void mouseReleasedLeft(double x, double y) {
    }

    public void mouseClicked(double x, double y) {
    }
}
