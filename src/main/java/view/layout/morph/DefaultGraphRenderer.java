/*
 * Paints a graph by handing each node and edge to its own realizer. Nodes are first sorted by
 * nesting depth when the graph has a group hierarchy. The two flags set with the setters decide
 * how edges and nodes interleave. In the nested order, the renderer walks depths from 0 to the
 * largest depth. At each depth it paints that depth's nodes and then the edges whose deeper end
 * lies there.
 */
package view.layout.morph;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeIterator;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeIterator;
import dalrarel.view.group.GroupHierarchy;

/**
 * The default graph renderer. Nodes are painted in nesting order, groups before their content.
 * Edges are painted before all nodes when drawEdgesFirst is on; otherwise after the nodes of the
 * deeper of their two ends, or, with sloppy nested order, all after all nodes.
 */
public class DefaultGraphRenderer implements GraphRenderer {
    private boolean drawEdgesFirst;
    private boolean sloppyNestedEdgeDrawingOrderEnabled;

    public void setDrawEdgesFirst(boolean drawEdgesFirst) {
        this.drawEdgesFirst = drawEdgesFirst;
    }

    public void setSloppyNestedEdgeDrawingOrderEnabled(boolean enabled) {
        sloppyNestedEdgeDrawingOrderEnabled = enabled;
    }

    public void paint(Graphics2D gfx, GraphModel graph) {
        GroupHierarchy hierarchy = GroupHierarchy.hierarchyOf(graph);
        List<Node> nodes = new ArrayList<>();
        for (NodeIterator it = graph.nodes(); it.hasNext(); it.next()) {
            nodes.add(it.current());
        }
        List<Edge> edges = new ArrayList<>();
        for (EdgeIterator it = graph.edges(); it.hasNext(); it.next()) {
            edges.add(it.current());
        }
        if (hierarchy != null) {
            // List.sort is stable, so nodes of equal depth keep the order in which the graph
            // iterates them.
            nodes.sort(Comparator.comparingInt(hierarchy::depthOf));
        }
        // drawEdgesFirst takes precedence over the sloppy flag when both are set.
        if (drawEdgesFirst) {
            paintEdges(gfx, graph, edges);
            paintNodes(gfx, graph, nodes);
        } else if (hierarchy == null || sloppyNestedEdgeDrawingOrderEnabled) {
            paintNodes(gfx, graph, nodes);
            paintEdges(gfx, graph, edges);
        } else {
            // After the sort, the last node has the largest depth. With no nodes, the loop runs
            // once, at depth 0, over empty lists.
            int depth = nodes.isEmpty() ? 0 : hierarchy.depthOf(nodes.get(nodes.size() - 1));
            for (int d = 0; d <= depth; d++) {
                List<Node> level = new ArrayList<>();
                for (Node v : nodes) {
                    if (hierarchy.depthOf(v) == d) {
                        level.add(v);
                    }
                }
                List<Edge> levelEdges = new ArrayList<>();
                for (Edge e : edges) {
                    // An edge belongs to the deeper of its two ends. For example, ends at depths 0
                    // and 2 put the edge at level 2, where it is painted after every node of depth
                    // 2 and above the groups that hold them.
                    if (Math.max(hierarchy.depthOf(e.getSource()), hierarchy.depthOf(e.getTarget())) == d) {
                        levelEdges.add(e);
                    }
                }
                paintNodes(gfx, graph, level);
                paintEdges(gfx, graph, levelEdges);
            }
        }
    }

    private static void paintNodes(Graphics2D gfx, GraphModel graph, List<Node> nodes) {
        for (Node v : nodes) {
            graph.getNodeRealizer(v).paint(gfx);
        }
    }

    private static void paintEdges(Graphics2D gfx, GraphModel graph, List<Edge> edges) {
        for (Edge e : edges) {
            graph.getEdgeRealizer(e).paint(gfx);
        }
    }
}
