package com.vaadin.ui;

import com.vaadin.terminal.PaintException;
import com.vaadin.terminal.PaintTarget;

/**
 * Replacement for a custom field component, which neither Vaadin 6.8.18 nor
 * any served package holds: a field whose user interface is a composition
 * root made of other components. The compiled widgetset has no widget for
 * this class, so the composition root is painted in the field's place.
 */
public abstract class CustomField extends AbstractField {

    private static final long serialVersionUID = 1L;

    private Component root;

    /** Sets the component that shows this field */
    protected void setCompositionRoot(Component compositionRoot) {
        root = compositionRoot;
        root.setParent(this);
        requestRepaint();
    }

    @Override
    public void attach() {
        super.attach();
        root.attach();
    }

    @Override
    public void detach() {
        root.detach();
        super.detach();
    }

    @Override
    public void paint(PaintTarget target) throws PaintException {
        root.paint(target);
    }
}
