/*
 * Builds a demo user interface around two Image components loaded from the same source: origImage
 * shows the untouched picture and image shows the result of its operation stack. Picking an entry
 * in the left list creates an operation, either a filter from FilterOperation or the logo
 * watermark, and pushes it onto image's stack. The right list mirrors the stack, and selecting an
 * entry binds that operation's bean properties to a write-through form whose edits change the
 * operation in place. Every structural change ends in applyOperations, which re-renders the
 * result, except while disableUpdates is set during init's preset sequence. The static logo is
 * read once per class and shared by every watermark operation.
 */
package org.vaadin.imagefilter;

import com.vaadin.Application;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A sample component/application that shows how to operate with images in
 * Vaadin.
 * 
 * This sample application shows how to use the {@link Image} component and
 * apply different image effects to the component.
 * 
 * This application can also be used as a scratchpad for experimenting with
 * different filters and other image effects. Modify the init() method and add
 * different filters and operations to experiment and have fun. Remember to call
 * applyOperations() in the end to update the images.
 */
public class ImageSampleApplication extends Application {
    private static final long serialVersionUID = -5679070806324266251L;

    /**
     * Sentinel text for the URL field meaning the bundled default resource should be loaded
     * instead of a remote address.
     */
    private static final String DEFAULT_IMAGE_URL = "default";

    private static final String DEFAULT_IMAGE = "itmill_oldmill_office.png";

    private static final String LOGO_IMAGE = "vaadin-symbol-beige.png";

    /**
     * Serves both as the pick-list entry and as the watermark operation's name, so the selection
     * listener can recognise it.
     */
    private static final String WATERMARK_OP = "Add Watermark";

    private TextField url;

    private Button load;

    private Image image;

    private Panel origTitle;

    private Panel imageTitle;

    private ListSelect availableOperations;

    private ListSelect selectedOperations;

    private Form operationForm;

    private Button removeBtn;

    private Button upBtn;

    private Button downBtn;

    private Button applyButton;

    private Image origImage;

    /**
     * Read once when the class loads and shared by all sessions; it stays null if the read throws.
     */
    private static BufferedImage vaadinlogo;

    // Initialize the static logo image...
    static {
        try {
            vaadinlogo = ImageIO.read(ImageSampleApplication.class
                    .getResource(LOGO_IMAGE));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Temporary flag to disable updates when combining effects in the init
    // function
    private boolean disableUpdates;

    @Override
    public void init() {

        final VerticalLayout baseLayout = new VerticalLayout();
        baseLayout.setMargin(true);
        baseLayout.setSpacing(true);
        final Window w = new Window("Image Sample", baseLayout);
        addWindow(w);

        // Top layout, url selection ///////////////////////////////////////
        final HorizontalLayout urlLayout = new HorizontalLayout();
        urlLayout.setSpacing(true);
        w.addComponent(urlLayout);

        // The label
        urlLayout.addComponent(new Label("Enter image url: "));

        // The URL field
        url = new TextField(null, DEFAULT_IMAGE_URL);
        url.setColumns(40);
        urlLayout.addComponent(url);

        // The load button
        load = new Button("Load", new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event) {
                String u = url.getValue() + "";

                if (DEFAULT_IMAGE_URL.equals(u)) {
                    // Load default image from jar
                    origImage.load(getDefaultImageUrl());
                    // image keeps its operation stack, but load only reverts and republishes, so
                    // the stack shows again only after the next applyOperations.
                    image.load(getDefaultImageUrl());
                } else if (u != null && u.startsWith("http://")) {
                    origImage.load(u);
                    image.load(u);
                }
            }
        });
        urlLayout.addComponent(load);
        urlLayout.setComponentAlignment(load, Alignment.BOTTOM_LEFT);

        // Layer: Operation select /////////////////////////////////////////////////

        final List<String> opers = new ArrayList<String>();
        // FilterOperation.ALL_OPERATIONS supplies the filter names; the watermark entry is
        // appended last.
        for (String f : FilterOperation.ALL_OPERATIONS) {
            opers.add(f);
        }
        opers.add(WATERMARK_OP);

        // The operation list
        availableOperations = new ListSelect("Add Operation:");
        availableOperations.setWidth("170px");
        availableOperations.setHeight("100%");
        for (String o : opers) {
            availableOperations.addItem(o);
        }
        availableOperations.setNullSelectionAllowed(false); // user can't
        // deselect
        // Handle selection
        availableOperations.setImmediate(true);
        // A watermark pick always creates a new instance; a filter comes from
        // FilterOperation.getByName, and a null result adds nothing.
        availableOperations.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1L;

            public void valueChange(Property.ValueChangeEvent event) {
                Image.Operation op;
                if (availableOperations.getValue() != null) {
                    String opName = (String) availableOperations.getValue();
                    if (opName != null) {
                        if (WATERMARK_OP.equals(opName)) {
                            op = new DrawLogoOperation();
                        } else {
                            op = FilterOperation.getByName(opName);
                        }
                        if (op == null) {
                            return;
                        }
                        // The order matters: the stack grows and the list is rebuilt before the
                        // new operation is selected, so setValue finds it as an item and the
                        // selection listener binds it to the form, which init relies on when it
                        // sets form fields right after a pick.
                        image.addOperation(op);
                        updateSelectedOperations();
                        selectedOperations.setValue(op);
                        selectedOperations.focus();
                        // Skipped while disableUpdates is set, so init's presets render once at
                        // the end.
                        applyOperations();
                    }
                }
            }
        });

        // Selected operations (OperationStack)
        selectedOperations = new ListSelect("Selected Operations:");
        selectedOperations.setNullSelectionAllowed(false);
        selectedOperations.setWidth("170px");
        selectedOperations.setHeight("100%");
        selectedOperations.setImmediate(true);
        selectedOperations.addListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1L;

            public void valueChange(Property.ValueChangeEvent event) {
                // The list's item ids are the operation objects themselves, captioned with their
                // names by updateSelectedOperations.
                if (selectedOperations.getValue() != null) {
                    // XXX Item name should be changed to item caption
                    Image.Operation op = (Image.Operation) selectedOperations.getValue();
                    // For a filter the form edits the wrapped filter bean instead of the
                    // operation; any other operation, such as the watermark, is edited as a bean
                    // itself, exposing properties like x, y, width, height and alpha.
                    if (op instanceof FilterOperation) {
                        operationForm.setItemDataSource(new BeanItem(
                                ((FilterOperation) op).getFilter()));
                    } else {
                        operationForm.setItemDataSource(new BeanItem(op));
                    }
                    AbstractComponent f;
                    // Each field is made immediate so an edit writes through to the bean at once;
                    // read-only properties, i.e. those without a setter, are hidden rather than
                    // removed.
                    for (Object pid : operationForm.getItemPropertyIds()) {
                        f = (AbstractComponent) operationForm.getField(pid);
                        f.setImmediate(true);
                        if (f.isReadOnly()) {
                            f.setVisible(false);
                        }
                    }
                } else {
                    operationForm.setItemDataSource(null);
                }
                // Runs after both branches, so the buttons follow every change of selection,
                // including a cleared one.
                updateOperationFormButtons();
            }
        });

        // The operation form
        operationForm = new Form();
        // With write-through and read-through the form keeps no buffer: field edits go straight
        // into the bean, but the result changes only on the next applyOperations, e.g. from Apply
        // or the Enter key.
        operationForm.setWriteThrough(true);
        operationForm.setReadThrough(true);
        FormFieldFactory ff = new FilterFieldFactory();
        operationForm.setFormFieldFactory(ff);

        // Control buttons
        HorizontalLayout operationButtons = new HorizontalLayout();
        operationButtons.addComponent(upBtn = new Button("up", new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event) {
                // With no selection moveOperation finds no index and changes nothing, yet the list
                // is rebuilt and the stack re-rendered anyway.
                image.moveOperation((Image.Operation) selectedOperations.getValue(), -1);
                updateSelectedOperations();
                applyOperations();
            }
        }));
        operationButtons.addComponent(downBtn = new Button("down", new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event) {
                image.moveOperation((Image.Operation) selectedOperations.getValue(), 1);
                updateSelectedOperations();
                applyOperations();
            }
        }));
        operationButtons.addComponent(removeBtn = new Button("remove", new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event) {
                // Shares removeOperation with the Delete shortcut, so both keep the same selection
                // behaviour.
                removeOperation((Image.Operation) selectedOperations.getValue());
            }
        }));

        // Layout the components
        HorizontalLayout l = new HorizontalLayout();
        l.setSpacing(true);
        w.addComponent(l);

        HorizontalLayout operLayout = new HorizontalLayout();
        operLayout.setMargin(false);
        operLayout.setSpacing(true);
        final Panel p = new Panel("Image Operations");
        p.addComponent(operLayout);
        l.addComponent(p);

        operLayout.addComponent(availableOperations);

        VerticalLayout selLayout = new VerticalLayout();
        operLayout.addComponent(selLayout);
        selLayout.addComponent(selectedOperations);
        selLayout.addComponent(operationButtons);

        p.addComponent(operationForm);

        applyButton = new Button("Apply", new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event) {
                applyOperations();
            }
        });

        // Shortcuts
        p.addComponent(applyButton);
        // Enter and Delete are handled for the operations panel; handleAction tells the two
        // actions apart by identity against the acts array.
        p.addActionHandler(new Action.Handler() {
            private static final long serialVersionUID = 1L;

            private Action[] acts = {
                    new ShortcutAction("Apply", ShortcutAction.KeyCode.ENTER, null),
                    new ShortcutAction("Remove", ShortcutAction.KeyCode.DELETE, null) };

            public void handleAction(Action action, Object sender, Object target) {
                if (acts[0] == action) {
                    applyOperations();
                } else if (acts[1] == action) {
                    removeOperation((Image.Operation) selectedOperations.getValue());
                }
            }

            public Action[] getActions(Object target, Object sender) {
                return acts;
            }
        });

        ((VerticalLayout) p.getContent()).setComponentAlignment(applyButton,
                Alignment.TOP_RIGHT);

        // Layer: The Image ////////////////////////////////////////////////////////

        origTitle = new Panel("Original Image:");
        l.addComponent(origTitle);

        imageTitle = new Panel("Result:");
        l.addComponent(imageTitle);

        // The image instances
        origImage = new Image(getDefaultImageUrl(), true);
        origTitle.addComponent(origImage);
        image = new Image(getDefaultImageUrl(), true);
        imageTitle.addComponent(image);

        // To allow simple modification the init function adds
        // some effects to the image. For this reason the applyOperations()
        // function is disabled temporarily.
        disableUpdates = true;
        try {

            // These picks go through the selection listener exactly like user clicks, so each adds
            // an operation and binds the form; a field value set right after a pick goes to the
            // operation just added.
            availableOperations.setValue("Edge");
            availableOperations.setValue("Grayscale");
            availableOperations.setValue("FitInto");
            availableOperations.setValue(WATERMARK_OP);
            availableOperations.setValue("RoundedCorners");
            // cornerRadius and angle must be property ids of the filter bean currently bound to
            // the form, since getField looks up only that bean's fields.
            operationForm.getField("cornerRadius").setValue(9);
            availableOperations.setValue("Rotate");
            operationForm.getField("angle").setValue(0.2);
            availableOperations.setValue("DropShadow");

            // Select nothing
            availableOperations.setValue(null);
        } finally {
            // Reset in finally so an exception in the presets can't leave the page without updates
            // afterwards.
            disableUpdates = false;
        }

        // Apply operations
        applyOperations();

    }

    /** Removes the operation from the image operation stack */
    protected void removeOperation(Image.Operation o) {
        // A null selection, meaning nothing is chosen, is ignored.
        if (o == null) {
            return;
        }

        // The index is kept so the selection can move to the operation that slides into the
        // removed slot; e.g. removing B from [A,B,C] at index 1 selects C, while removing the last
        // entry selects nothing new.
        int i = image.getOperationStack().indexOf(o);
        if (i < 0 || i >= image.getOperationStack().size()) {
            return;
        }

        image.removeOperation(o);
        updateSelectedOperations();

        // Refresh image manually because no value changes happen
        applyOperations();

        // Move the selection to next item
        if (i < image.getOperationStack().size()) {
            selectedOperations.setValue(image.getOperationStack().get(i));
        }
    }

    /** Rebuilds and refreshes the Operation Stack */
    protected void applyOperations() {
        // Lets init stack several presets without rendering after each one.
        if (disableUpdates) {
            return;
        }
        // image.applyOperations reverts as well, so the stack is always applied to a freshly
        // reverted original.
        image.revert();
        image.applyOperations();
    }

    /** Refreshes the operation form buttons */
    protected void updateOperationFormButtons() {
        // The selection is compared by identity with the first and last stack entries to disable
        // up at the top and down at the bottom; e.g. with [A,B] and A selected only down is
        // enabled.
        Object operation = selectedOperations.getValue();
        List<Image.Operation> opers = image.getOperationStack();
        // A form with a data source is taken as the sign that an operation is selected.
        boolean selected = operationForm.getItemDataSource() != null;
        applyButton.setEnabled(opers != null && opers.size() > 0);
        upBtn.setEnabled(selected && operation != opers.get(0));
        downBtn.setEnabled(selected
                && operation != opers.get(opers.size() - 1));
        removeBtn.setEnabled(selected);
    }

    /** Fills the list selection with operations in the operation stack */
    protected void updateSelectedOperations() {
        List<Image.Operation> opers = image.getOperationStack();
        // The selection is read before the list is emptied and set back after refilling, so
        // rebuilding keeps the same operation selected when it is still in the stack.
        Object selected = selectedOperations.getValue();
        selectedOperations.removeAllItems();
        for (Image.Operation o : opers) {
            selectedOperations.addItem(o);
            selectedOperations.setItemCaption(o, o.getName());
        }
        selectedOperations.setValue(selected);
    }

    private URL getDefaultImageUrl() {
        // Resolved relative to this class's package on the classpath; getResource returns null
        // when the resource is absent.
        return getClass().getResource(DEFAULT_IMAGE);
    }

    // A simple field factory for making point candidate-property fields
    public class FilterFieldFactory extends DefaultFieldFactory implements
            FormFieldFactory {
        private static final long serialVersionUID = 1L;

        /**
         * Point2D properties get a PointField; the listed boxed types use the default field; every
         * other type gets null, so the form builds no field for it.
         */
        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {

            Property p = item.getItemProperty(propertyId);
            Class<?> t = p.getType();
            if (Point2D.class.isAssignableFrom(t)) {
                // Should invoke setters properly
                PointField f = new PointField();
                // The caption is derived from the property id, the same way the default factory
                // labels its own fields.
                f.setCaption(createCaptionByPropertyId(propertyId));
                return f;
            } else if (String.class.equals(t) || Boolean.class.equals(t)
                    || Integer.class.equals(t) || Float.class.equals(t)
                    || Double.class.equals(t) || Byte.class.equals(t)) {

                return super.createField(item, propertyId, uiContext);
            }
            return null;
        }
    }

    // A simple Point2D editor that provices two text fields for editing x and
    // y. Also does some simple and fast validation so that only the correct
    // value can be set.
    public static class PointField extends CustomField {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings("hiding")
        TextField x;

        @SuppressWarnings("hiding")
        private TextField y;

        @SuppressWarnings("hiding")
        Point2D point;

        /**
         * Set while setInternalValue writes a point into the text fields, so the listener doesn't
         * turn those writes back into new values.
         */
        boolean disabled;

        public PointField() {
            super();

            HorizontalLayout layout = new HorizontalLayout();
            layout.setSpacing(true);

            // Setup the X field
            layout.addComponent(new Label("X: "));
            layout.addComponent(x = new TextField());
            layout.setComponentAlignment(x, Alignment.MIDDLE_RIGHT);
            x.setColumns(3);

            // Setup the y value
            layout.addComponent(new Label("Y: "));
            layout.addComponent(y = new TextField());
            layout.setComponentAlignment(y, Alignment.MIDDLE_RIGHT);
            y.setColumns(3);

            ValueChangeListener l = new ValueChangeListener() {
                private static final long serialVersionUID = 1L;

                public void valueChange(Property.ValueChangeEvent event) {
                    if (disabled) {
                        return;
                    }
                    Property p = event.getProperty();
                    Object v = p.getValue();
                    // Text is parsed as a float; unparseable text or any other value type leaves
                    // the point unchanged, e.g. 1,5 does nothing while 1.5 sets that coordinate.
                    float f = 0;
                    if (v instanceof String) {
                        try {
                            f = Float.parseFloat((String) v);
                        } catch (NumberFormatException e) {
                            return;
                        }
                    } else if (v instanceof Float) {
                        f = (Float) v;
                    } else {
                        return;
                    }
                    // Only the edited coordinate is replaced and the other comes from the last
                    // point set, e.g. point (3,4) with x typed as 7 gives (7.0, 4.0); setValue
                    // then runs setInternalValue, which refreshes both text fields.
                    if (p == x) {
                        setValue(new Point2D.Float(f, (float) point.getY()));
                    } else {
                        setValue(new Point2D.Float((float) point.getX(), f));
                    }
                }

            };

            x.addListener(l);
            y.addListener(l);
            x.setImmediate(true);
            y.setImmediate(true);

            setCompositionRoot(layout);
        }

        @Override
        protected void setInternalValue(Object newValue) {
            super.setInternalValue(newValue);
            if (newValue instanceof Point2D) {
                point = (Point2D) newValue;
                disabled = true;
                try {
                    // The coordinates are written as Double values while disabled, so the change
                    // events they cause are ignored by the listener.
                    x.setValue(Double.valueOf(point.getX()));
                    y.setValue(Double.valueOf(point.getY()));
                } finally {
                    disabled = false;
                }
            }
        }

        public Class<?> getType() {
            return Point2D.class;
        }

    }

    // A simple operation that draws the vaadin logo to given position
    // over the original image.
    public class DrawLogoOperation extends AbstractDrawOperation {

        // The location of upper left corner of the watermark logo
        private int y = -5;

        /**
         * The negative defaults place the logo slightly past the top-left corner of the picture.
         */
        private int x = -5;

        // Logo scaled width and height
        private int w = 160;

        private int h = 160;

        // The transparency value 0...1
        private float alpha = 0.5f;

        // Cache the scaled graphic
        private java.awt.Image logo = null;

        @Override
        public void draw(Graphics2D g, BufferedImage srcImage) {
            // The source is painted first because AbstractDrawOperation hands over a new image;
            // the logo then goes on top.
            g.drawImage(srcImage, 0, 0, null);

            if (logo == null) {
                logo = vaadinlogo.getScaledInstance(w, h,
                        java.awt.Image.SCALE_SMOOTH);
            }

            // The composite is set only after the source is drawn, so the source is copied fully
            // opaque while the logo is blended over it, e.g. alpha 0.5 gives each logo pixel half
            // weight.
            g.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, getAlpha()));
            g.drawImage(logo, getX(), getY(), null);
        }

        /** Name for the component */
        public String getName() {
            // The same constant as the pick-list entry, so the stack caption matches the entry
            // that created it.
            return WATERMARK_OP;
        }

        /** Set watermark location y */
        public void setY(int y) {
            this.y = y;
        }

        /** @return Current watermark location y */
        public int getY() {
            return y;
        }

        /** Set watermark location x */
        public void setX(int x) {
            this.x = x;
        }

        /** @return Current watermark location x */
        public int getX() {
            return x;
        }

        /** Sets the default scale of the logo */
        public void setWidth(int w) {
            // A width of zero or less falls back to 16, and clearing logo forces a rescale on the
            // next draw.
            this.w = w > 0 ? w : 16;
            logo = null;
        }

        /** Gets the default scale of the logo */
        public int getWidth() {
            return w;
        }

        /** Sets the default scale of the logo */
        public void setHeight(int h) {
            // Same rule as setWidth: a height of zero or less becomes 16 and the cached scaled
            // logo is dropped.
            this.h = h > 0 ? h : 16;
            logo = null;
        }

        /** Gets the default scale of the logo */
        public int getHeight() {
            return h;
        }

        /** Sets the transparency level of the glyph */
        public void setAlpha(float alpha) {
            // Clamped to the 0 to 1 range that AlphaComposite accepts, e.g. 1.7 becomes 1 and -0.2
            // becomes 0.
            this.alpha = Math.max(0f, Math.min(1f, alpha));
        }

        /** Returns the transparency level of the glyph */
        public float getAlpha() {
            return alpha;
        }

    }
}
