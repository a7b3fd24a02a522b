package view.layout.morph;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Makes a view's canvas focusable and gives it the focus when it is pressed, so that key
 * listeners of the canvas hear the keys.
 */
public class ViewSupport {
    public ViewSupport(GraphView view) {
        final JComponent canvas = view.getCanvasComponent();
        canvas.setFocusable(true);
        canvas.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                canvas.requestFocusInWindow();
            }
        });
    }
}
