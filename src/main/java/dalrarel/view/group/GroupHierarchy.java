package dalrarel.view.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeIterator;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeIterator;
import dalrarel.graph.view.ProxyRealizer;
import view.layout.morph.GraphModel;
import view.layout.morph.Realizer;

/**
 * The nesting of a graph model's nodes into groups. Folding a group ({@link #isExpanded} true)
 * moves its content, the nested nodes and the edges between them, into the graph model that
 * {@link #contentOf} returns, and edges between content and the rest of the graph end at the
 * group meanwhile; unfolding moves it all back. Each fold or unfold sends a {@link StateEvent} of
 * type 6 before and one of type 4 after it to the listeners that the caller adds, such as a
 * {@link GroupNodeRealizer.GroupListener}. Moving a node marks the realizers of its enclosing
 * groups for a new layout.
 */
public class GroupHierarchy {
    private static final Map<Graph, GroupHierarchy> HIERARCHIES = new WeakHashMap<>();

    private final Map<Node, Node> parents = new HashMap<>();
    private final Map<Node, Fold> folds = new HashMap<>();
    private final Set<Node> allowed = new HashSet<>();
    private final List<StateListener> listeners = new ArrayList<>();

    public GroupHierarchy(GraphModel graph) {
        register(graph);
    }

    /** Returns the hierarchy of a graph model or of a folded group's content, or null. */
    public static GroupHierarchy hierarchyOf(Graph graph) {
        return HIERARCHIES.get(graph);
    }

    private void register(GraphModel graph) {
        HIERARCHIES.put(graph, this);
        graph.addFrameListener(this::markGroupsDirty);
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    /** Puts child into the group parent; null makes it a top-level node. */
    public void setParent(Node child, Node parent) {
        markGroupsDirty(child);
        if (parent == null) {
            parents.remove(child);
        } else {
            parents.put(child, parent);
        }
        markGroupsDirty(child);
    }

    public Node getParent(Node v) {
        return parents.get(v);
    }

    /** Returns the number of groups that enclose v. */
    public int depthOf(Node v) {
        int depth = 0;
        for (Node p = parents.get(v); p != null; p = parents.get(p)) {
            depth++;
        }
        return depth;
    }

    /** Whether v has children in its graph, which a folded group has not. */
    public boolean hasChildren(Node v) {
        return childIterator(v).hasNext();
    }

    /** Iterates the children of v that are in v's graph. */
    public NodeIterator childIterator(Node v) {
        List<Node> children = new ArrayList<>();
        for (NodeIterator it = v.getGraph().nodes(); it.hasNext(); it.next()) {
            if (parents.get(it.current()) == v) {
                children.add(it.current());
            }
        }
        return new NodeIterator(children);
    }

    /** Whether the group is folded. */
    public boolean isExpanded(Node group) {
        return folds.containsKey(group);
    }

    /** Returns the content of a folded group, or null. */
    public Graph contentOf(Node group) {
        Fold fold = folds.get(group);
        return fold == null ? null : fold.content;
    }

    /** A per-node flag: the GroupListener leaves the realizers of allowed nodes alone. */
    public boolean isAllowed(Node v) {
        return allowed.contains(v);
    }

    public void setAllowed(Node v, boolean allow) {
        if (allow) {
            allowed.add(v);
        } else {
            allowed.remove(v);
        }
    }

    /** Folds (true) or unfolds (false) a group. */
    public void setExpanded(Node group, boolean folded) {
        if (folded == isExpanded(group)) {
            return;
        }
        fire(StateEvent.BEFORE_CHANGE, group);
        if (folded) {
            fold(group);
        } else {
            unfold(group);
        }
        fire(StateEvent.AFTER_CHANGE, group);
    }

    private void fold(Node group) {
        GraphModel graph = (GraphModel) group.getGraph();
        // a group realizer lays out lazily: bring its frame up to date while the content is here
        graph.getNodeRealizer(group).getFrame();
        Fold fold = new Fold();
        register(fold.content);
        List<Node> inner = new ArrayList<>();
        for (NodeIterator it = graph.nodes(); it.hasNext(); it.next()) {
            if (encloses(group, it.current())) {
                inner.add(it.current());
            }
        }
        List<Edge> innerEdges = new ArrayList<>();
        for (EdgeIterator it = graph.edges(); it.hasNext(); it.next()) {
            Edge e = it.current();
            boolean s = inner.contains(e.getSource());
            boolean t = inner.contains(e.getTarget());
            if (s && t) {
                innerEdges.add(e);
            } else if (s || t) {
                fold.redirected.put(e, new Node[] {e.getSource(), e.getTarget()});
                graph.changeEdge(e, s ? group : e.getSource(), t ? group : e.getTarget());
            }
        }
        for (Node v : inner) {
            graph.moveNode(v, fold.content);
        }
        for (Edge e : innerEdges) {
            graph.moveEdge(e, fold.content);
        }
        folds.put(group, fold);
    }

    private void unfold(Node group) {
        GraphModel graph = (GraphModel) group.getGraph();
        Fold fold = folds.remove(group);
        for (NodeIterator it = fold.content.nodes(); it.hasNext(); it.next()) {
            fold.content.moveNode(it.current(), graph);
        }
        for (EdgeIterator it = fold.content.edges(); it.hasNext(); it.next()) {
            fold.content.moveEdge(it.current(), graph);
        }
        for (Map.Entry<Edge, Node[]> entry : fold.redirected.entrySet()) {
            graph.changeEdge(entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
        }
        HIERARCHIES.remove(fold.content);
        markGroupsDirty(group);
    }

    private boolean encloses(Node group, Node v) {
        for (Node p = parents.get(v); p != null; p = parents.get(p)) {
            if (p == group) {
                return true;
            }
        }
        return false;
    }

    /** Marks the realizers of the groups that enclose v for a new layout. */
    private void markGroupsDirty(Node v) {
        for (Node p = parents.get(v); p != null; p = parents.get(p)) {
            Realizer r = ((GraphModel) p.getGraph()).getNodeRealizer(p);
            if (r instanceof ProxyRealizer) {
                r = ((ProxyRealizer) r).getRealizer();
            }
            if (r instanceof GroupNodeRealizer) {
                ((GroupNodeRealizer) r).markDirty();
            }
        }
    }

    private void fire(int type, Node group) {
        StateEvent ev = new StateEvent(this, type, group);
        for (StateListener l : new ArrayList<>(listeners)) {
            l.onStateChange(ev);
        }
    }

    /** A folded group's content and the edges that end at the group meanwhile. */
    private static final class Fold {
        final GraphModel content = new GraphModel();
        final Map<Edge, Node[]> redirected = new LinkedHashMap<>();
    }
}
