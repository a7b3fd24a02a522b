package dalrarel.core.base;

/**
 * The parameter object of a label model that places a label by its model alone.
 */
public class ModelParameter {
    public ModelParameter() {
    }
}
