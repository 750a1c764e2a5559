package kd.bos.list.plugin;

import kd.bos.form.FormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * Stand-in for the platform: the base of list plug-ins, with the list's view.
 */
public class AbstractListPlugin {

    private final FormView view = new FormView();

    public FormView getView() {
        return view;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }
}
