package view.layout.morph;

/**
 * An edge realizer that can find the port where it meets a node.
 */
public interface Routable {
    Port findPort(Realizer node, double x, double y, LabelModel constraint);
}
