/*
 * Builds a graph model with a group node holding two of its three nodes, styles the three edges
 * with a registered thick blue painter, and prepares a second layout for all four nodes and the
 * edges. The model and that layout are built on the main thread. The Swing view and an overview of
 * it are then built on the event thread. One second after the frame shows, a single timer event
 * morphs the view to the layout and prints node A's coordinates from the model.
 */
package example;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.geom.PointDouble;
import dalrarel.core.layout.DefaultEdgeLayout;
import dalrarel.core.layout.DefaultGraphLayout;
import dalrarel.core.layout.DefaultNodeLayout;
import dalrarel.view.group.GroupHierarchy;
import dalrarel.view.group.GroupNodeRealizer;
import view.layout.morph.EdgeLabel;
import view.layout.morph.EdgeLayoutMorpher;
import view.layout.morph.GraphModel;
import view.layout.morph.GraphView;
import view.layout.morph.NodeFigure;
import view.layout.morph.OverviewPanel;
import view.layout.morph.StyledRealizer;

/**
 * Builds a small graph, shows it in a view with an overview beside it, and morphs it to a
 * second layout. Prints the final position of node "A" when the morph has ended.
 */
public class MorphExample {
    public static void main(String[] args) {
        GraphModel graph = new GraphModel();
        // the group first: nodes of one nesting depth are painted in the order they were made
        GroupNodeRealizer groupRealizer = new GroupNodeRealizer();
        groupRealizer.getFirstLabel().setText("Group");
        Node group = graph.createNode(groupRealizer);
        Node a = graph.createNode(figure("A", 40, 60));
        Node b = graph.createNode(figure("B", 200, 60));
        Node c = graph.createNode(figure("C", 120, 220));
        GroupHierarchy hierarchy = new GroupHierarchy(graph);
        // The listener receives the hierarchy's state events, fired before and after a group is
        // folded or unfolded.
        hierarchy.addStateListener(new GroupNodeRealizer.GroupListener());
        hierarchy.setParent(a, group);
        hierarchy.setParent(b, group);

        // a style of its own: the default handlers plus a thick blue background painter
        Map handlers = StyledRealizer.getRegistry().createDefaultHandlers();
        // The painter resets the stroke after drawing, so painting that follows on the same
        // Graphics does not inherit the 2-unit width.
        handlers.put(StyledRealizer.BackgroundPainter.class, (StyledRealizer.BackgroundPainter) (realizer, context, path, g) -> {
            g.setColor(new Color(40, 90, 200));
            g.setStroke(new BasicStroke(2f));
            g.draw(path);
            g.setStroke(new BasicStroke());
        });
        // The style is registered before any StyledRealizer asks for it by the name "thick".
        StyledRealizer.getRegistry().registerStyle("thick", handlers);
        Edge ab = graph.createEdge(a, b, new StyledRealizer("thick"));
        StyledRealizer bent = new StyledRealizer("thick");
        Edge bc = graph.createEdge(b, c, bent);
        // The bend is appended after the edge is created. appendBend passes steps 1, so exactly
        // one bend goes at the end of the bend list.
        bent.appendBend(300, 240);
        bent.addLabel(new EdgeLabel("bent"));
        Edge ca = graph.createEdge(c, a, new StyledRealizer("thick"));

        DefaultGraphLayout layout = new DefaultGraphLayout();
        // Every node gets 60 and 40 as its last two numbers, the same size that figure() gives
        // every node.
        layout.setNodeLayout(a, new DefaultNodeLayout(60, 300, 60, 40));
        layout.setNodeLayout(b, new DefaultNodeLayout(260, 300, 60, 40));
        layout.setNodeLayout(c, new DefaultNodeLayout(160, 60, 60, 40));
        layout.setNodeLayout(group, new DefaultNodeLayout(45, 265, 290, 90));
        // The edge ends are anchored at the node centres, since anchors are offsets from the
        // centre of each node.
        PointDouble centre = new PointDouble(0, 0);
        layout.setEdgeLayout(ab, new DefaultEdgeLayout(centre, centre));
        // In the target layout, edge bc has two bend points, (380, 200) and (300, 80), where its
        // realizer now has the single bend (300, 240).
        layout.setEdgeLayout(bc, new DefaultEdgeLayout(centre, centre, new PointDouble(380, 200), new PointDouble(300, 80)));
        layout.setEdgeLayout(ca, new DefaultEdgeLayout(centre, centre));

        // Swing components are created and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            GraphView view = new GraphView(graph, null);
            view.setPreferredSize(new Dimension(600, 450));
            OverviewPanel overview = new OverviewPanel(view);
            overview.setPreferredSize(new Dimension(200, 150));
            JFrame frame = new JFrame("Morph example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(view, BorderLayout.CENTER);
            frame.add(overview, BorderLayout.EAST);
            frame.pack();
            frame.setVisible(true);
            // The Swing timer fires on the event thread. With repeats off, the morph starts
            // exactly once, 1000 ms after start().
            Timer timer = new Timer(1000, e -> {
                EdgeLayoutMorpher morpher = new EdgeLayoutMorpher();
                morpher.setDuration(1500);
                morpher.start(view, layout);
                System.out.println("Morph ended: node A at (" + graph.getX(a) + ", " + graph.getY(a) + ")");
            });
            timer.setRepeats(false);
            timer.start();
        });
    }

    /**
     * Every figure is 60 by 40 at the given corner, with its first label set to the text.
     */
    private static NodeFigure figure(String text, double x, double y) {
        NodeFigure figure = new NodeFigure();
        figure.setBounds(x, y, 60, 40);
        figure.getFirstLabel().setText(text);
        return figure;
    }
}
