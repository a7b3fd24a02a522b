package view.layout.morph;

/**
 * A scratch buffer of {@link ThreadScratch}.
 */
class WorkBuffer {
    WorkBuffer() {
    }
}
