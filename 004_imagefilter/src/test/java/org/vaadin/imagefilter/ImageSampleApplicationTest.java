/*
 * Drives ImageSampleApplication through its component tree without a browser. Components are found
 * by type and caption, button clicks are simulated through changeVariables, and each test checks
 * how the Result image's operation stack and rendered output respond. The tests cover the preset
 * stack, loading by URL, adding, editing, moving and removing operations, and the image and point
 * field classes used on their own. Every test starts from a freshly initialised application, so
 * the preset stack is the same at the start of each one.
 */
package org.vaadin.imagefilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Form;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.vaadin.imagefilter.utils.ImageUtils;

import com.jhlabs.image.RotateFilter;

public class ImageSampleApplicationTest {

    /**
     * The application is rebuilt before each test by start.
     */
    private ImageSampleApplication app;

    /**
     * result is the Image in the "Result:" panel; its operation stack is what the tests inspect.
     */
    private Image result;

    /**
     * selected is the "Selected Operations:" list, whose value is the operation that the buttons
     * and the form act on.
     */
    private ListSelect selected;

    @Before
    public void start() {
        app = new ImageSampleApplication();
        app.init();
        // Passing null as the caption matches the first Image inside the panel, whatever its
        // caption.
        result = find(find(app.getMainWindow(), Panel.class, "Result:"), Image.class, null);
        selected = find(app.getMainWindow(), ListSelect.class, "Selected Operations:");
    }

    /**
     * Searches depth first in the containers' iteration order and returns the first match, or
     * null; a caption of null matches any caption.
     */
    private static <T> T find(Component c, Class<T> type, String caption) {
        if (type.isInstance(c) && (caption == null || caption.equals(c.getCaption()))) {
            return type.cast(c);
        }
        if (c instanceof ComponentContainer) {
            for (Iterator<Component> i = ((ComponentContainer) c).getComponentIterator(); i.hasNext();) {
                T found = find(i.next(), type, caption);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(String caption) {
        Button button = find(app.getMainWindow(), Button.class, caption);
        // A "state" variable set to true is how a Vaadin 6 Button learns of a client-side click,
        // so this fires the button's click listeners.
        button.changeVariables(button, Collections.<String, Object> singletonMap("state", true));
    }

    /**
     * Reduces the stack to its names, so whole stacks can be compared with a list literal.
     */
    private List<String> stack() {
        List<String> names = new ArrayList<String>();
        for (Image.Operation o : result.getOperationStack()) {
            names.add(o.getName());
        }
        return names;
    }

    /**
     * Encodes a blank image of the given size as PNG bytes, used both as served content and as
     * input for Image.
     */
    private static byte[] png(int width, int height) throws IOException {
        return ImageUtils.createStreamSource(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png")
                .readAllBytes();
    }

    @Test
    public void opensWithThePresetStackApplied() {
        // The preset includes "Add Watermark", a name that is not in
        // FilterOperation.ALL_OPERATIONS.
        assertEquals(List.of("Edge", "Grayscale", "FitInto", "Add Watermark", "RoundedCorners", "Rotate", "DropShadow"),
                stack());
        // Index 4 is the rounded-corners operation preset to radius 9, and index 5 is the rotation
        // preset to angle 0.2.
        assertEquals(9, ((RoundedCornersFilter) ((FilterOperation) result.getOperationStack().get(4)).getFilter())
                .getCornerRadius());
        assertEquals(0.2f, ((RotateFilter) ((FilterOperation) result.getOperationStack().get(5)).getFilter())
                .getAngle(), 0f);
        BufferedImage original = result.getOriginalImage();
        assertEquals(400, original.getWidth());
        // After the whole stack has run, the top-left pixel must be transparent and the centre
        // pixel opaque.
        assertEquals(0, result.getImage().getRGB(0, 0) >>> 24);
        assertEquals(0xff, result.getImage().getRGB(result.getImage().getWidth() / 2,
                result.getImage().getHeight() / 2) >>> 24);
    }

    @Test
    public void loadsTheDefaultImageOrAnHttpAddressAndIgnoresOtherText() throws Exception {
        Image original = find(find(app.getMainWindow(), Panel.class, "Original Image:"), Image.class, null);
        TextField url = find(app.getMainWindow(), TextField.class, null);
        byte[] served = png(50, 40);
        // Port 0 lets the system pick a free port, which is then read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/small.png", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            url.setValue("http://localhost:" + server.getAddress().getPort() + "/small.png");
            click("Load");
            assertEquals(50, original.getOriginalImage().getWidth());
            // Both the Original and the Result panels are expected to show the 50-pixel-wide
            // loaded image.
            assertEquals(50, result.getImage().getWidth());

            // A file URL is not loaded, so the previous 50-pixel image must remain.
            url.setValue("file:///nothing.png");
            click("Load");
            assertEquals(50, result.getOriginalImage().getWidth());

            // The text "default" brings back the 400-pixel-wide default image.
            url.setValue("default");
            click("Load");
            assertEquals(400, original.getOriginalImage().getWidth());
            assertEquals(400, result.getImage().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void addingAnOperationAppendsSelectsAndRendersIt() {
        // Choosing an entry in the "Add Operation:" list is what adds it; no button is involved.
        find(app.getMainWindow(), ListSelect.class, "Add Operation:").setValue("Edge");
        // The preset has seven operations, so the new one is the eighth, at index 7.
        assertEquals(8, result.getOperationStack().size());
        Image.Operation added = result.getOperationStack().get(7);
        assertEquals("Edge", added.getName());
        assertSame(added, selected.getValue());
        BufferedImage image = result.getImage();
        // With Edge at the end of the stack, the centre pixel's colour bits are expected to be
        // black.
        assertEquals(0, image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff);
    }

    @Test
    public void aChangedPropertyAndApplyRenderTheResultAgain() {
        Image.Operation rotate = result.getOperationStack().get(5);
        selected.setValue(rotate);
        Form form = find(app.getMainWindow(), Form.class, null);
        int width = result.getImage().getWidth();
        // The form field takes the angle as text; Apply then has to carry it into the RotateFilter
        // bean.
        form.getField("angle").setValue("0.6");
        click("Apply");
        assertEquals(0.6f, ((RotateFilter) ((FilterOperation) rotate).getFilter()).getAngle(), 0f);
        // A larger rotation angle gives a wider bounding box, so the rendered result must grow in
        // width.
        assertTrue(result.getImage().getWidth() > width);
    }

    @Test
    public void upAndDownMoveTheSelectedOperation() {
        Image.Operation fit = result.getOperationStack().get(2);
        selected.setValue(fit);
        BufferedImage before = result.getImage();
        // Moving down swaps the operation from index 2 to 3, keeps it selected and renders a new
        // image object.
        click("down");
        assertSame(fit, result.getOperationStack().get(3));
        assertSame(fit, selected.getValue());
        assertNotSame(before, result.getImage());
        click("up");
        // Two moves up from index 3 bring the operation to index 1.
        click("up");
        assertSame(fit, result.getOperationStack().get(1));
    }

    @Test
    public void removeDropsTheOperationAndSelectsTheNext() {
        Image.Operation grayscale = result.getOperationStack().get(1);
        Image.Operation next = result.getOperationStack().get(2);
        selected.setValue(grayscale);
        BufferedImage before = result.getImage();
        click("remove");
        assertEquals(List.of("Edge", "FitInto", "Add Watermark", "RoundedCorners", "Rotate", "DropShadow"), stack());
        // After removal, the selection moves to the operation that followed the removed one.
        assertSame(next, selected.getValue());
        assertNotSame(before, result.getImage());
    }

    @Test
    public void anImageFromBytesOrAStreamGivesItsResultAsAnEncodedStream() throws Exception {
        Image image = new Image(png(120, 60), true);
        FilterOperation fit = FilterOperation.getByName("FitInto");
        ((FitIntoFilter) fit.getFilter()).setWidth(30);
        image.addOperation(fit);
        image.applyOperations();
        // getInputStream gives the current result in encoded form, which is decoded again here to
        // read its size.
        BufferedImage encoded = ImageIO.read(image.getInputStream());
        assertArrayEquals(new int[] { 30, 15 }, new int[] { encoded.getWidth(), encoded.getHeight() });
        // revert is expected to bring back the unfiltered 120-pixel-wide image.
        image.revert();
        assertEquals(120, ImageIO.read(image.getInputStream()).getWidth());

        Image streamed = new Image(new ByteArrayInputStream(png(120, 60)));
        // The same FitInto operation instance is added to a second image; its 30-pixel width
        // setting still applies.
        streamed.addOperation(fit);
        streamed.applyOperations();
        assertEquals(30, streamed.getImage().getWidth());
        streamed.revert();
        assertEquals(120, streamed.getImage().getWidth());
    }

    @Test
    public void aPointFieldTakesNumbersAndIgnoresOtherText() {
        ImageSampleApplication.PointField field = new ImageSampleApplication.PointField();
        field.setValue(new Point2D.Float(1, 2));
        // x is a text field for one coordinate; a number typed there replaces that coordinate of
        // the point.
        field.x.setValue("3.5");
        assertEquals(new Point2D.Float(3.5f, 2), field.getValue());
        // Text that does not parse as a number leaves the last valid value in place.
        field.x.setValue("abc");
        assertEquals(new Point2D.Float(3.5f, 2), field.getValue());
    }
}
