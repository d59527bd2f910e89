/*
 * Stands in for the host form's part with an asset field. It wraps a two-property asset bean in a
 * BeanItem, builds an AssetTransformer on that item, reads from it, writes a fresh asset, and
 * prints every property of the original item to show what the write left there.
 */
package info.magnolia.dam.examples;

import com.vaadin.data.util.BeanItem;

import info.magnolia.dam.api.Asset;
import info.magnolia.dam.external.app.field.transformer.AssetTransformer;
import info.magnolia.ui.form.field.definition.ConfiguredFieldDefinition;

/**
 * Does the form framework's part for an asset field: wraps an asset in a BeanItem, creates the transformer with
 * it, reads and writes.
 */
public class AssetTransformerExample {

    /**
     * Each getter and setter pair becomes a property of the BeanItem, so the item exposes name and
     * mimeType.
     */
    public static class SampleAsset implements Asset {
        private String name = "office.png";
        private String mimeType = "image/png";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void main(String[] args) {
        BeanItem<Asset> item = new BeanItem<Asset>(new SampleAsset());
        // The raw Class cast lets BeanItem.class stand for the Class<BeanItem<Asset>> argument,
        // which no generic class literal can express.
        AssetTransformer transformer = new AssetTransformer(item, new ConfiguredFieldDefinition(), (Class) BeanItem.class);

        BeanItem<Asset> read = transformer.readFromItem();
        // This prints true when the transformer returns the very item it was given.
        System.out.println("read the form item itself: " + (read == item));
        transformer.writeToItem(new BeanItem<Asset>(new SampleAsset()));
        // Listing the properties after the write shows whether the new bean's values reached the
        // original item.
        for (Object id : item.getItemPropertyIds()) {
            System.out.println(id + " after write: " + item.getItemProperty(id).getValue());
        }
    }
}
