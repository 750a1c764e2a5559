package kd.bos.form.events;

/**
 * Stand-in for the platform: before a form or list runs an operation; the source is the operation.
 */
public class BeforeDoOperationEventArgs {

    private final Object source;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
