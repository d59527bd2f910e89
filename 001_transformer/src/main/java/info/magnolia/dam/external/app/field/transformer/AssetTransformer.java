package info.magnolia.dam.external.app.field.transformer;

import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;

import info.magnolia.dam.api.Asset;
import info.magnolia.ui.form.field.definition.ConfiguredFieldDefinition;
import info.magnolia.ui.form.field.transformer.basic.BasicTransformer;

/**
 * No-op transformer. Writing does nothing; reading returns the related form item itself as the asset bean item.
 */
public class AssetTransformer extends BasicTransformer<BeanItem<Asset>> {

    /**
     * The value read is the form item itself, so there is nothing to copy back.
     */
    @Override
    public void writeToItem(BeanItem<Asset> newValue) {}

    public AssetTransformer(Item relatedFormItem, ConfiguredFieldDefinition definition, Class<BeanItem<Asset>> type) {
        super(relatedFormItem, definition, type);
    }

    /**
     * Only the BeanItem part of this cast is checked at runtime: any other item type throws
     * ClassCastException here, while a non-Asset bean fails later, where used.
     */
    @Override
    public BeanItem<Asset> readFromItem() {
        // The related form item is expected to be the asset bean item
        return (BeanItem<Asset>) super.relatedFormItem;
    }
}
