package kd.bos.bec.model;

/**
 * Stand-in for the platform: a raised business event; its source is the JSON text the event was
 * raised with.
 */
public class KDBizEvent {

    private final String source;

    public KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
