package info.magnolia.ui.form.field.transformer.basic;

import com.vaadin.data.Item;

import info.magnolia.ui.form.field.definition.ConfiguredFieldDefinition;

/**
 * Stand-in for the host form framework's basic transformer, which no registry serves: it holds the form item
 * that a field reads its value from and writes it back to; subclasses say how.
 */
public abstract class BasicTransformer<T> {

    protected Item relatedFormItem;

    /**
     * The definition and type are dropped here, unlike Magnolia's BasicTransformer, which keeps
     * both.
     */
    public BasicTransformer(Item relatedFormItem, ConfiguredFieldDefinition definition, Class<T> type) {
        this.relatedFormItem = relatedFormItem;
    }

    public abstract void writeToItem(T newValue);

    public abstract T readFromItem();
}
