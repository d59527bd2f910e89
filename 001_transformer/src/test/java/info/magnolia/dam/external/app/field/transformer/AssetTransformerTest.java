/*
 * Checks that AssetTransformer hands back the very form item it was built with, leaves the asset
 * alone when a new value is written, and refuses an item that is not a BeanItem with a
 * ClassCastException on read.
 */
package info.magnolia.dam.external.app.field.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.PropertysetItem;

import info.magnolia.dam.api.Asset;
import info.magnolia.ui.form.field.definition.ConfiguredFieldDefinition;

import org.junit.Test;

public class AssetTransformerTest {

    public static class TestAsset implements Asset {
        private String name = "logo.png";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The raw Class cast lets BeanItem.class pass as the Class<BeanItem<Asset>> argument, a type
     * that no generic class literal can express.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static AssetTransformer transformer(Item item) {
        return new AssetTransformer(item, new ConfiguredFieldDefinition(), (Class) BeanItem.class);
    }

    @Test
    public void readsTheRelatedItemAndWritesNothing() {
        TestAsset asset = new TestAsset();
        BeanItem<Asset> item = new BeanItem<Asset>(asset);
        AssetTransformer transformer = transformer(item);

        BeanItem<Asset> read = transformer.readFromItem();
        assertSame(item, read);
        // A write with a different bean is expected to change neither the bean read back
        // afterwards nor the name property of the original item, which keeps its default.
        transformer.writeToItem(new BeanItem<Asset>(new TestAsset()));
        assertSame(asset, transformer.readFromItem().getBean());
        assertEquals("logo.png", item.getItemProperty("name").getValue());
    }

    @Test(expected = ClassCastException.class)
    public void anItemThatIsNoBeanItemIsRefused() {
        // Only reading is needed to trigger the refusal; building the transformer with a
        // PropertysetItem succeeds.
        transformer(new PropertysetItem()).readFromItem();
    }
}
