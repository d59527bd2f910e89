/*
 * Wraps an embedded component around an image that is kept as an undecoded source (a URL, a byte
 * array, or a stream that is drained into a byte array on first read), decoded into originalImage
 * and served to the client as an edited copy. Each load call records exactly one source and calls
 * revert, which decodes when forced, when caching is off or when nothing is decoded yet, and then
 * publishes a new StreamResource. That resource's ImageStream encodes getImage() in the current
 * format whenever the client asks for it. applyOperations reverts and feeds the image through the
 * operation list in order, each output becoming the next input, and keeps the final result as
 * currentImage. The resource is only rebuilt while the component can reach an Application.
 */
package org.vaadin.imagefilter;

import com.vaadin.Application;
import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.Embedded;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.vaadin.imagefilter.utils.ImageUtils;

/** An image component that provides simple image editing features. */
public class Image extends Embedded {

    /**
     * An operation to apply to a source image.
     * 
     * @see Image#addOperation(Operation)
     */
    public interface Operation {
        /**
         * The returned image becomes the input of the next operation in the stack, and the last
         * result is what getImage returns after applyOperations.
         */
        public BufferedImage apply(BufferedImage original);

        /**
         * Used as the caption of the operation in the sample application's selection list.
         */
        public String getName();
    }

    /** This class is responsible for converting the buffered image to data. */
    public class ImageStream implements StreamResource.StreamSource, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Encodes lazily on each request, so the bytes reflect whatever getImage() and the format
         * field hold when the client fetches the resource, not when it was published.
         */
        public InputStream getStream() {
            return ImageUtils.createStreamSource(getImage(), format);
        }
    }

    private static final long serialVersionUID = 1802095020860573587L;

    private static final String DEFAULT_IMAGE_FORMAT = "png";

    /**
     * Suffix of the published resource name: the URL's file part, or the edited marker plus the
     * format extension for stream and byte sources; it is set only after a decode that didn't
     * throw.
     */
    private String name;

    private URL originalUrl;

    /**
     * Pending stream source; revert drains it into originalImageData and clears it, so after the
     * first decode a stream source behaves like a byte-array source.
     */
    private InputStream originalInput;

    private byte[] originalImageData;

    /**
     * When true, getImage works on a drawn copy so operations leave originalImage untouched, and
     * an unforced revert reuses the decoded image instead of reading the source again.
     */
    private boolean cacheOriginal = false;

    private BufferedImage originalImage;

    private BufferedImage currentImage;

    /**
     * Read on every stream request, so changing it affects the next encode at once; the generated
     * name only follows after the next decode.
     */
    public String format = DEFAULT_IMAGE_FORMAT;

    /**
     * Applied in list order; getOperationStack returns this same list, so callers can edit it in
     * place.
     */
    private List<Operation> operations = new ArrayList<Operation>();

    /**
     * Constructs an image component with no original source. Use
     * {@link #load(String)} or {@link #load(URL)} etc. to load the image later
     * if you don't have an image available already.
     */
    public Image() {
        // Caching is off for this constructor, and nothing is decoded until a load call.
        this(false);
    }

    /**
     * Constructs an image component with no original source. Use
     * {@link #load(String)} or {@link #load(URL)} etc. to load the image later
     * if you don't have an image available already.
     * 
     * @param cacheOriginal
     *            true if the image after loading should always be drawn on top
     *            of the original image in memory. Otherwise each time
     *            {@link #revert()} is called the original image is loaded
     *            again. Caching the original image is usually recommended.
     */
    public Image(boolean cacheOriginal) {
        this.cacheOriginal = cacheOriginal;
    }

    /**
     * Constructs an image component and loads the image from the given url.
     * 
     * @param url
     *            url to the original image
     */
    public Image(String url) {
        // Caching stays false here, so every revert reads the URL again.
        load(url);
    }

    /**
     * Constructs an image component and loads the image from the given url.
     * 
     * @param url
     *            url to the original image
     * @param cacheOriginal
     *            true if the image after loading should always be drawn on top
     *            of the original image in memory. Otherwise each time
     *            {@link #revert()} is called the original image is loaded
     *            again. Caching the original image is usually recommended.
     */
    public Image(String url, boolean cacheOriginal) {
        // Set before load so the first revert and every later getImage already see the chosen
        // caching mode.
        this.cacheOriginal = cacheOriginal;
        load(url);
    }

    /**
     * Constructs an image component and loads the image from the given url.
     * 
     * @param url
     *            url to the original image
     */
    public Image(URL url) {
        load(url);
    }

    /**
     * Constructs an image component and loads the image from the given url.
     * 
     * @param url
     *            url to the original image
     * @param cacheOriginal
     *            true if the image after loading should always be drawn on top
     *            of the original image in memory. Otherwise each time
     *            {@link #revert()} is called the original image is loaded
     *            again. Caching the original image is usually recommended.
     */
    public Image(URL url, boolean cacheOriginal) {
        this.cacheOriginal = cacheOriginal;
        load(url);
    }

    /**
     * Loads image using the given input stream.
     * 
     * @param input
     *            stream that contains encoded image
     */
    public Image(InputStream input) {
        // revert(true) drains the stream right away, so its bytes are consumed by this
        // constructor.
        load(input);
    }

    /**
     * Loads image using the given input stream.
     * 
     * @param input
     *            stream that contains encoded image
     * @param cacheOriginal
     *            true if the image after loading should always be drawn on top
     *            of the original image in memory. Otherwise each time
     *            {@link #revert()} is called the original image is loaded
     *            again. Caching the original image is usually recommended.
     */
    public Image(InputStream input, boolean cacheOriginal) {
        this.cacheOriginal = cacheOriginal;
        load(input);
    }

    /**
     * Loads image from the given byte array.
     * 
     * @param imageData
     *            byte array that contains encoded image
     */
    public Image(byte[] imageData, boolean cacheOriginal) {
        this.cacheOriginal = cacheOriginal;
        load(imageData);
    }

    // Operations

    /**
     * Loads the image as the original image for the image. If the given text
     * is not a valid URL, no url is set.
     * 
     * @param url
     */
    public void load(String url) {
        try {
            // A text that isn't a parsable URL passes null to load(URL), which clears every
            // source; the revert that follows then decodes nothing, so a previously decoded
            // originalImage stays in place.
            load(isURL(url) ? new URL(url) : null);
        } catch (MalformedURLException e) {
            // Nothing to do
        }
    }

    /**
     * Loads the image as original image.
     * 
     * @param url
     *            url to load the image from
     */
    public void load(URL url) {
        // A reload is forced only for a non-null URL that differs from the stored one; with
        // caching on, load(u) followed by load(u) decodes once and the second call just discards
        // edits.
        boolean differs = url != null && !url.equals(originalUrl);
        originalUrl = url;
        originalInput = null;
        originalImageData = null;
        // Other sources are cleared first so revert sees this URL as the only source.
        revert(differs);
    }

    /**
     * Loads the image data from a stream.
     * 
     * @param imageInput
     *            stream that contains encoded image
     */
    public void load(InputStream imageInput) {
        originalUrl = null;
        originalInput = imageInput;
        originalImageData = null;
        // Always forced, because a new stream can't be compared with the previous source and its
        // content must be read now.
        revert(true);
    }

    /**
     * Loads the image data from a byte array.
     * 
     * @param imageData
     *            byte array that contains encoded image
     */
    public void load(byte[] imageData) {
        originalUrl = null;
        originalInput = null;
        // The array is kept by reference, so changes the caller makes to it show up the next time
        // revert decodes it.
        originalImageData = imageData;
        revert(true);
    }

    /** Reverts the image back to the original. */
    public void revert() {
        // Unforced: with caching on and an image already decoded this only discards edits and
        // republishes the resource.
        revert(false);
    }

    /** Reverts the image back to the original. */
    public void revert(boolean forceLoad) {
        // Dropping currentImage makes the next getImage rebuild it from originalImage, which is
        // how edits are discarded.
        currentImage = null;
        // Decode when forced, when caching is off, or when nothing is decoded yet; e.g. caching
        // on, an image present and forceLoad false takes the else branch and skips decoding.
        if (forceLoad || !cacheOriginal || originalImage == null) {
            try {
                if (originalUrl != null) {
                    // ImageIO.read returns null when no installed reader accepts the data, so
                    // originalImage can become null here without any exception.
                    originalImage = ImageIO.read(originalUrl);
                } else if (originalInput != null) {
                    // A stream reads once: keep its bytes for later reverts.
                    originalImageData = originalInput.readAllBytes();
                    // Clearing the stream sends later reverts down the byte-array branch, which
                    // can read the kept bytes any number of times.
                    originalInput = null;
                    originalImage = ImageIO
                            .read(new ByteArrayInputStream(originalImageData));
                } else if (originalImageData != null) {
                    originalImage = ImageIO
                            .read(new ByteArrayInputStream(originalImageData));
                }
            } catch (IOException e) {
                // On a read failure the previous originalImage is kept, and neither the name nor
                // the client resource is updated.
                e.printStackTrace();
                return;
            }
        } else {
            updateClientResource();
            return;
        }

        // URL.getFile returns the path plus any query; for stream and byte sources the name uses
        // the format as it is at this moment.
        name = originalUrl != null ? originalUrl.getFile() : (".edited."
                + getExtensionForFormat(format));

        updateClientResource();
    }

    /**
     * Determines the file extension to be added to default name
     * (timestamp.[name]) of the image based on the image format. The format
     * parameter is the same that is used when encoding the output image and its
     * name is extracted from {@link ImageWriter#getFormatName()} ImageWriter}
     * type.
     * 
     * Override this to change the extension that is added to the image name.
     * 
     * 
     * @param format
     *            the format name such as "png", "gif" or "jpeg... etc"
     * @return the corresponding file extension for the given format
     */
    protected String getExtensionForFormat(String format) {
        // Returns the format unchanged by default, e.g. png gives png.
        return format;
    }

    /**
     * Accepts any text the URL constructor can parse, which needs a scheme with a known handler; a
     * bare file path without one is rejected.
     */
    private boolean isURL(String text) {
        try {
            new URL(text);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    public void attach() {
        // Publishes the resource on attach, because updateClientResource does nothing while no
        // Application is reachable.
        super.attach();
        updateClientResource();
    }

    /**
     * Updates the StreamResource instance.
     */
    protected void updateClientResource() {
        Application app = getApplication();
        if (app == null)
            return;

        // The millisecond prefix gives each published resource a different name, e.g. a name of
        // /img.png becomes the current time in milliseconds followed by /img.png, so successive
        // edits don't share one name.
        StreamResource res = new StreamResource(new ImageStream(),
                System.currentTimeMillis() + name, app);
        setSource(res);
    }

    // Image editing functions

    /** Applies all operations in the list to the image. */
    public void applyOperations() {
        // Starting from a freshly reverted image applies the whole stack once instead of on top of
        // earlier results.
        revert();
        BufferedImage img = getImage();
        // Each operation receives the previous output; with an empty list img is simply the
        // reverted image.
        for (Iterator<Operation> i = operations.iterator(); i.hasNext();) {
            img = i.next().apply(img);
        }
        updateClientResource();
        this.currentImage = img;
    }

    /**
     * Gets the (new) image as {@link InputStream}
     * 
     * @return the image that can be read from input stream
     */
    public InputStream getInputStream() {
        // Encodes the current image in the current format at call time; each call returns a new
        // stream.
        return new ImageStream().getStream();
    }

    /**
     * Returns the current image in memory. Without calling any of the
     * {@link #load(URL)} methods or {@link #revert()} this is the same as
     * {@link #getOriginalImage()}.
     */
    public BufferedImage getImage() {
        // Rebuilt lazily after every revert. With caching on, the original is drawn onto a new
        // image of the same size so edits leave originalImage intact; with caching off the decoded
        // original itself is returned, and the next revert decodes a new one.
        if (currentImage == null) {
            if (cacheOriginal) {
                currentImage = ImageUtils.createBufferedImage(originalImage.getWidth(),
                        originalImage.getHeight());
                Graphics2D g = currentImage.createGraphics();
                g.drawImage(originalImage, 0, 0, null);
                g.dispose();
            } else {
                currentImage = originalImage;
            }
        }
        return currentImage;
    }

    /** True if the image is kept in memory always. */
    public boolean isCacheOriginal() {
        return cacheOriginal;
    }

    /** Returns the original image. No changes. */
    public BufferedImage getOriginalImage() {
        return originalImage;
    }

    /** Returns true if the image is loaded. */
    public boolean isLoaded() {
        // An absent image and a decoded image of zero width both count as not loaded.
        if (originalImage != null && originalImage.getWidth() > 0) {
            return true;
        }
        return false;
    }

    // Operation editor methods

    /** Adds an operation to the end of the operation stack */
    public void addOperation(Operation operation) {
        // Duplicates are accepted, so one instance added twice runs twice.
        operations.add(operation);
    }

    /** Returns the operation stack */
    public List<Operation> getOperationStack() {
        return operations;
    }

    /** Removes the operation, no error if it's not in the stack */
    public void removeOperation(Operation operation) {
        // Only the first occurrence is removed, matched with equals.
        operations.remove(operation);
    }

    /** Moves the operation in the stack up or down */
    public void moveOperation(Operation operation, int amount) {
        // Swaps the operation with the one amount places away instead of shifting the others, e.g.
        // [A,B,C] with moveOperation(A, 2) becomes [C,B,A]; an amount of 0, an unknown operation
        // or a target outside the list leaves it unchanged.
        int i = operations.indexOf(operation);
        if (amount != 0 && i >= 0 && (i + amount) >= 0
                && (i + amount) < operations.size()) {
            Operation prev = operations.get(i + amount);
            operations.set(i + amount, operation);
            operations.set(i, prev);
        }
    }

}
