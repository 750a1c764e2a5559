package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;

/**
 * Stand-in for the platform: a form view; it records the forms it is asked to show.
 */
public class FormView {

    private final List<BaseShowParameter> shownForms = new ArrayList<>();

    public void showForm(BaseShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<BaseShowParameter> getShownForms() {
        return shownForms;
    }
}
