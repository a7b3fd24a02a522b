/*
 * Tests PositionConstraint: an aligned constraint snaps one coordinate of a position, reports the
 * axes fixed so far, checks a node's location for an exact match and sorts against other
 * constraints, while NOOP leaves the position alone and reports unsatisfied.
 */
package view.layout.morph;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.junit.Test;

public class PositionConstraintTest {
    final NodeFigure node = new NodeFigure();

    @Test
    public void alignedConstraintMovesPointAndChecksRealizer() {
        PositionConstraint c = PositionConstraint.createAligned(5, null, true, 40, "legend");
        Point2D.Double pos = new Point2D.Double(1, 2);
        // applyTo returns the axes fixed so far: none come in, the x-alignment adds X_AXIS and
        // writes 40 into pos.x.
        assertEquals(PositionConstraint.X_AXIS, c.applyTo(node, pos, PositionConstraint.NO_AXES));
        assertEquals(new Point2D.Double(40, 2), pos);
        node.setLocation(pos.x, pos.y);
        assertTrue(c.isSatisfiedBy(null, node, PositionConstraint.X_AXIS));
        node.setLocation(40.5, 2);
        // Satisfaction needs the exact coordinate; 40.5 against 40 fails.
        assertFalse(c.isSatisfiedBy(null, node, PositionConstraint.X_AXIS));
        assertEquals("legend", c.getUserObject());
    }

    @Test
    public void axesFlagsAndNoop() {
        PositionConstraint y = PositionConstraint.createAligned(-3, null, false, 7);
        Point2D.Double pos = new Point2D.Double(1, 2);
        // The incoming X_AXIS is kept and this y-alignment adds Y_AXIS, giving BOTH_AXES; only
        // pos.y changes.
        assertEquals(PositionConstraint.BOTH_AXES, y.applyTo(node, pos, PositionConstraint.X_AXIS));
        assertEquals(new Point2D.Double(1, 7), pos);
        node.setLocation(7, 0);
        assertFalse(y.isSatisfiedBy(node, node, PositionConstraint.Y_AXIS));
        node.setLocation(0, 7);
        assertTrue(y.isSatisfiedBy(node, node, PositionConstraint.Y_AXIS));

        assertEquals(PositionConstraint.Y_AXIS, PositionConstraint.NOOP.applyTo(node, pos, PositionConstraint.Y_AXIS));
        assertEquals(new Point2D.Double(1, 7), pos);
        node.setLocation(0, 0);
        assertFalse(PositionConstraint.NOOP.isSatisfiedBy(node, node, PositionConstraint.BOTH_AXES));

        assertTrue(y.compareTo(PositionConstraint.NOOP) < 0);
        assertTrue(PositionConstraint.NOOP.compareTo(y) > 0);
        // Constraints with the same first argument compare equal, here despite a different axis
        // and coordinate.
        assertEquals(0, y.compareTo(PositionConstraint.createAligned(-3, null, true, 1)));
        // Without a painter, getPainter gives one with empty bounds; a given painter comes back as
        // the same instance.
        assertTrue(y.getPainter(null, node).getBounds().isEmpty());
        Drawable painter = new Drawable() {
            public void paint(Graphics2D g) {
            }

            public Rectangle getBounds() {
                return new Rectangle(1, 1, 1, 1);
            }
        };
        assertSame(painter, PositionConstraint.createAligned(0, painter, true, 0).getPainter(null, node));
    }
}
