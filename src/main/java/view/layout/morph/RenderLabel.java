package view.layout.morph;

import javax.swing.JLabel;

/**
 * The scratch label of {@link ThreadScratch}: its font metrics give the font render context with
 * which labels measure their text.
 */
class RenderLabel extends JLabel {
}
