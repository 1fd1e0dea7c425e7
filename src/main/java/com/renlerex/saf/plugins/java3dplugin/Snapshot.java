package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.icons.Icons;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/**
 * A representation for a snapshot.
 */
@ExtensionInterface
public class Snapshot
    implements Transferable,
    ImageObserver,
    Serializable
{
    /**
     * Serialization UID
     */
    private static final long serialVersionUID = 3256725082611988017L;

    /**
     * A byte array containing the byte representation in PNG format
     * which serializes more efficiently than a java.awt.image.BufferedImage.
     * Serialized as part of the Snapshot object itself.
     */
    private byte[] pngBytes;

    /**
     * A temporary file holding the byte representation in PNG format. It is created
     * while deserializing, so the data is moved from the ObjectInputStream to a temp file.
     */
    private transient File pngFile;
    
    /**
     * A byte array containing the byte representation of the scaled image in PNG format
     * which serializes more efficiently than a java.awt.image.BufferedImage.
     * Serialized as part of the Snapshot object itself.
     */
    private byte[] thumbnailPngBytes = null;

    /**
     * The width of the image represented by this snapshot
     */
    private int width;

    /**
     * The height of the image represented by this snapshot
     */
    private int height;

    /**
     * A reference to the scaled image
     */
    private transient SoftReference<BufferedImage> scaledImageRef = null;

    /**
     * The size of the scaled image
     */
    private transient Dimension scaledSize = null;
    
    /**
     * True if components are captured with {@link Robot}.
     */
    public static final boolean ROBOT_CAPTURE;

    static {
        // Read once when the class loads, so setting the property later has no effect; a missing
        // or non-"true" value leaves robot capture off.
        String uiType = System.getProperty("offscreenCapture", "false");
        ROBOT_CAPTURE = Boolean.parseBoolean(uiType);
    }

    /**
     * This is the prepared SnapshotImage created only for Java3dCanvas
     */
    private static SoftReference<BufferedImage> preparedSnapshotRef = null;

    /**
     * Captures the given component to an image
     * 
     * @param component
     *            GUI component to capture
     * @return the captured image
     */
    public static BufferedImage capture(Component component)
    {
        return capture(component, true);
    }

    /**
     * Captures the given component to an image
     * 
     * @param component
     *            GUI component to capture
     * @param prepared
     *            whether a used prepared snapshot is cleared
     * @return the captured image
     */
    public static BufferedImage capture(Component component, boolean prepared)
    {
        BufferedImage image = null;
        // The robot path is taken when robot capture is on or the component is not a Canvas;
        // otherwise the canvas supplies its own image and any prepared snapshot is ignored.
        if (ROBOT_CAPTURE || !(component instanceof Canvas)) {
            // use the prepared snapshot if there is one, else capture the screen area with a robot
            if (preparedSnapshotRef != null && preparedSnapshotRef.get() != null) {
                image = preparedSnapshotRef.get();
                // With prepared true, which capture(Component) passes, the prepared snapshot is
                // used once and then dropped; with false it stays for later calls.
                if (prepared) {
                    preparedSnapshotRef = null;
                }
            }
            else {
                image = captureComponent(component);
            }
        }
        else {
            image = ((Canvas)component).getCapturedImage();
        }
        return image;
    }

    /**
     * Captures current 3D view and stores it in {@link Snapshot#preparedSnapshotRef}, when robot capture is used.
     * See {@link Snapshot#capture}
     */

    public static void prepare3DSnapshot()
    {
        if (ROBOT_CAPTURE) {
            Canvas main3dCanvas = Java3dPlugin.getInstance().getCanvas();
            if (main3dCanvas != null) {
                // Cleared before capturing because, with robot capture on, capture() would
                // otherwise hand back the old prepared image instead of taking a new screen
                // capture.
                preparedSnapshotRef = null;
                preparedSnapshotRef = new SoftReference<>(capture(main3dCanvas.getComponent()));
            }
        }
    }

    /**
     * Whether there is a prepared snapshot. See {@link #prepare3DSnapshot()}.
     *
     * @return true If there is a prepared snapshot
     */
    public static boolean isPreparedSnapshot()
    {
        return preparedSnapshotRef != null && preparedSnapshotRef.get() != null;
    }

    /**
     * Clears the current prepared snapshot.
     */
    public static void removePreparedSnapshot()
    {
        preparedSnapshotRef = null;
    }

    /**
     * Scales the given rectangle by the ratio between the native display mode size and the
     * bounds of the component's graphics configuration, when these differ.
     */
    private static void scaleRectangleToDisplay(Component component, Rectangle rect)
    {
        GraphicsConfiguration shapeGraphicsConfig = component.getGraphicsConfiguration();
        // Without a graphics configuration the rectangle is left unchanged.
        if (shapeGraphicsConfig == null) {
            return;
        }
        // calculated
        Dimension calculatedSize = shapeGraphicsConfig.getBounds().getSize();
        // native
        Dimension nativeSize = null;
        GraphicsDevice gd = shapeGraphicsConfig.getDevice();
        if (gd != null) {
            DisplayMode dm = gd.getDisplayMode();
            if (dm != null) {
                nativeSize = new Dimension(dm.getWidth(), dm.getHeight());
            }
        }

        // Example: config bounds 1280x720 on a 2560x1440 display mode give a factor of 2.0, so
        // (100, 50, 400, 300) becomes (200, 100, 800, 600); the casts truncate fractions.
        if (calculatedSize != null && nativeSize != null && !calculatedSize.equals(nativeSize)) {
            double scaleWidth = nativeSize.getWidth() / calculatedSize.getWidth();
            double scaleHeight = nativeSize.getHeight() / calculatedSize.getHeight();
            rect.x = (int)(scaleWidth * rect.getMinX());
            rect.y = (int)(scaleHeight * rect.getMinY());
            rect.width = (int)(scaleWidth * rect.getWidth());
            rect.height = (int)(scaleHeight * rect.getHeight());
        }
    }

    /**
     * Captures the screen area of the given component with a {@link Robot}.
     * 
     * @param component
     *            GUI component to capture
     * @return the captured image
     */
    private static BufferedImage captureComponent(Component component)
    {
        BufferedImage image = null;

        // Returns null for a hidden or empty component before a Robot is created, since a screen
        // capture needs a positive width and height.
        if (!component.isVisible() || component.getWidth() <= 0 || component.getHeight() <= 0) {
            return image;
        }

        try {
            Robot robot = new Robot();
            Point location = component.getLocationOnScreen();
            Rectangle rect = new Rectangle(location.x, location.y, component.getWidth(), component.getHeight());

            scaleRectangleToDisplay(component, rect);

            image = robot.createScreenCapture(rect);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    
    /**
     * Creates a new snapshot from the given image
     * 
     * @param image
     *          Image to encapsulate
     */
    public Snapshot(BufferedImage image)
    {
        // A null image gives a 0x0 snapshot without PNG data.
        if (image != null) {
            pngBytes = encodePng(image);
            this.width = image.getWidth();
            this.height = image.getHeight();
        }
        else {
            this.width = 0;
            this.height = 0;
            pngBytes = null;
        }
    }

    /**
     * Creates a new snapshot from the given image bytes
     * 
     * @param pngBytes
     *          Image data to encapsulate
     */
    public Snapshot(byte[] pngBytes)
    {
        BufferedImage image = null;
        try {
            // Null or empty input gives a 128x96 white placeholder, which is 4:3 like the crop
            // used for thumbnails, with the icon centred at (64, 48).
            if ((pngBytes == null) || (pngBytes.length <= 0)) {
                /* 
                 * We dont have image, so draw a placeholder
                 */
                ImageIcon icon = Icons.getIcon(("/icons/file/refresh_16x16.png"));
                int iconW = icon.getIconWidth(), iconH = icon.getIconHeight();
                // scale image appropriately to actual snapshots
                image = new BufferedImage(128, 96, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = image.createGraphics();
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, 128, 96);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.drawImage(icon.getImage(), 64 - (iconW / 2), 48 - (iconH / 2), iconW, iconH, null);
            }
            else {
                ByteArrayInputStream bis = new ByteArrayInputStream(pngBytes);
                // ImageIO.read returns null when no reader recognises the data, which leads to a
                // 0x0 snapshot below.
                image = ImageIO.read(bis);
                bis.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (image != null) {
            // Decoded input is re-encoded, so the stored bytes are always PNG written by
            // encodePng, whatever format came in.
            this.pngBytes = encodePng(image);
            this.width = image.getWidth();
            this.height = image.getHeight();
        }
        else {
            this.width = 0;
            this.height = 0;
            this.pngBytes = null;
        }

    }

    /**
     * Create a new snapshot from the given image pngBytes
     *
     * @param image
     *            BufferedImage object to get the width and height of the snapshot from
     * @param pngBytes
     *            Pre-computed png bytes of the image
     */
    public Snapshot(BufferedImage image, byte[] pngBytes)
    {
        // The given bytes are stored as they are, without checking them against the image; the
        // image must not be null.
        this.pngBytes = pngBytes;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    
    /**
     * Restores the snapshot and moves the PNG data to a temporary file when the image store is available.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // A stored size of 0x0 is recovered by decoding the PNG data; with no data the size stays
        // 0x0.
        if (width == 0 && height == 0) {
            BufferedImage image = getImage();
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
                image.flush();
            }
        }
        // The data moves to a temp file only when the store is available and returns a file;
        // otherwise it stays in memory.
        if (pngBytes != null) {
            // Deserialization needs the plugin instance and its image store to exist.
            TempFileManager store = Java3dPlugin.getInstance().getImageStore();
            if (store.isAvailable()) {
                pngFile = store.storeStream(new ByteArrayInputStream(pngBytes));
                if (pngFile != null) {
                    pngBytes = null;
                }
            }
        }
        // A thumbnail written with the snapshot goes straight back into the soft cache, and the
        // bytes are dropped so they exist only during a write.
        if (thumbnailPngBytes != null) {
            BufferedImage image = decodeImage(thumbnailPngBytes);
            scaledImageRef = new SoftReference<BufferedImage>(image);
            scaledSize = new Dimension(image.getWidth(), image.getHeight());
            thumbnailPngBytes = null;
        }
    }

    /**
     * Converts the snapshot to pngBytes before write the snapshot object into a stream
     * This method is called while serializing a snapshot object
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // Holding a strong reference first keeps the thumbnail from being collected while the
        // stream is being written.
        BufferedImage thumbnail = scaledImageRef != null ? scaledImageRef.get() : null;
        if (pngBytes == null) {
            // pngFile is transient, so file-backed data is loaded into pngBytes to be written by
            // defaultWriteObject.
            pngBytes = getPngBytes();
        }
        if (thumbnail != null) {
            // store the scaled image without the rescaling again
            thumbnailPngBytes = encodePng(thumbnail);
        }
        out.defaultWriteObject();
        // After writing, the thumbnail bytes are dropped, and a file-backed snapshot drops its
        // in-memory copy again.
        thumbnailPngBytes = null;
        if(pngFile != null) {
            pngBytes = null;
        }
    }
    
    /*
     * Encode a AWT BufferedImage as PNG into a byte array.
     */
    private byte[] encodePng(BufferedImage image)
    {
        byte[] result = null;
        if (image != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
                    ImageIO.write(image, "png", ios);
                }
                result = bos.toByteArray();
                bos.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Gets the bytes in PNG format.
     */
    public byte[] getPngBytes()
    {
        // A file-backed snapshot reads a new copy from disk on every call without caching it; on a
        // read error null is returned.
        if (pngBytes == null && pngFile != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TempFileManager store = Java3dPlugin.getInstance().getImageStore();
            try {
                store.copyFileTo(pngFile, os);
                return os.toByteArray();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pngBytes;
    }

    /**
     * Converts the image for this snapshot into a byte array of the PNG format
     * 
     * @param width
     *            Image width
     * @param height
     *            Image height
     * @return PNG binary byte array
     */
    public byte[] getPngBytes(int width, int height)
    {
        return encodeScaled(width, height, "png");
    }

    /**
     * Converts the image for this snapshot into a byte array of the JPEG format
     * 
     * @param width
     *            Image width
     * @param height
     *            Image height
     * @return JPEG binary byte array
     */
    public byte[] getJpgBytes(int width, int height)
    {
        return encodeScaled(width, height, "jpg");
    }

    /*
     * Scales the image to the given size and encodes it in the given format.
     */
    private byte[] encodeScaled(int w, int h, String imageType)
    {
        BufferedImage image = getImage();
        // Needs image data, and w and h must be positive.
        Image scaledImage = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        BufferedImage imageBuff = new BufferedImage(w, h,
            "jpg".equals(imageType) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = imageBuff.createGraphics();
        // The buffer is cleared (to transparent where it has alpha) and then drawn in Src mode, so
        // the source alpha is copied instead of blended.
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0, w, h);
        g2d.setComposite(AlphaComposite.Src);
        // This snapshot is the image observer; its imageUpdate always returns true.
        g2d.drawImage(scaledImage, 0, 0, this);
        g2d.dispose();
        byte[] result = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
                ImageIO.write(imageBuff, imageType, ios);
            }
            result = bos.toByteArray();
            bos.close();
            imageBuff.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Converts the given byte array and scales it
     * 
     * @param pngIn
     *            Input image data in PNG format
     * @param scaleX
     *            Horizontal scale factor
     * @param scaleY
     *            Vertical scale factor
     * @param imageType
     *            Image type
     * @return Converted binary byte array
     */
    public static byte[] convertBytes(byte[] pngIn, double scaleX, double scaleY, String imageType)
    {
        byte[] result = null;
        try {
            // read bufferedimage from png
            ByteArrayInputStream bis = new ByteArrayInputStream(pngIn);
            BufferedImage imageBuff = ImageIO.read(bis);
            bis.close();

            // scale
            int w = (int)(imageBuff.getWidth() * scaleX), h = (int)(imageBuff.getHeight() * scaleY);
            Image scaledImage = imageBuff.getScaledInstance(w, h, Image.SCALE_SMOOTH);
            // An RGB buffer without alpha, so any transparency in the source is lost in the
            // output.
            BufferedImage jpegBuff = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = jpegBuff.createGraphics();
            g2d.drawImage(scaledImage, 0, 0, null);
            g2d.dispose();
            scaledImage.flush();
            imageBuff.flush();

            // export in the requested format
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
                ImageIO.write(jpegBuff, imageType, ios);
            }
            result = bos.toByteArray();
            bos.close();
            jpegBuff.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the largest 4:3 dimension that fits into the given size.
     */
    public Dimension getCropDimension(int maxWidth, int maxHeight)
    {
        int stepWidth = 4;
        int stepHeight = 3;
        // Integer division already floors. Example: 1000x700 gives min(250, 233) = 233, which is
        // 932x699. The result is 0x0 if either side is below 4 or 3.
        int max = Math.min((int)Math.floor(maxWidth / stepWidth), (int)Math.floor(maxHeight / stepHeight));
        return new Dimension(max * stepWidth, max * stepHeight);
    }

    /**
     * Converts the image for this snapshot into a scaled BufferedImage with a given size
     * 
     * @param width
     *            Image width
     * @param height
     *            Image height
     * @return Scaled copy of the original image
     */
    public Image getImage(int width, int height)
    {
        // 4:3 crop, maximized
        Dimension cropDimension = getCropDimension(getWidth(), getHeight());
        // get snapshot dimension
        Dimension size = new Dimension(width, height);
        // storage varibles
        Image scaledImage = null;
        BufferedImage imageBuff = null;

        if (scaledImageRef != null) {
            imageBuff = scaledImageRef.get();
        }

        if (imageBuff != null) {
            // Only one size is cached; asking for another size drops the cached image and rebuilds
            // it. Width and height must be positive.
            if (scaledSize != null && scaledSize.equals(size)) {
                return imageBuff;
            }
            else {
                imageBuff.flush();
                imageBuff = null;
            }
        }
        // create output renderer
        scaledSize = size;
        imageBuff = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = imageBuff.createGraphics();

        // get input image
        BufferedImage originalImage = getImage();
        // Without image data a white image with a black X is drawn.
        if (originalImage == null) {
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, size.width, size.height);

            g2d.setColor(Color.BLACK);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.drawLine(0, 0, size.width, size.height);
            g2d.drawLine(0, size.height, size.width, 0);
        }
        else {
            // crop with dimension
            BufferedImage croppedImage = originalImage.getSubimage(
                (int)((getWidth() - cropDimension.getWidth()) / 2), 
                (int)((getHeight() - cropDimension.getHeight()) / 2), 
                cropDimension.width,
                cropDimension.height
            );
            // The crop is the largest centred 4:3 area. Example: 1920x1080 crops to 1440x1080 at x
            // offset 240. A requested size that is not 4:3 stretches it.
            scaledImage = croppedImage.getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH);
            g2d.drawImage(scaledImage, 0, 0, this);
            g2d.dispose();
            scaledImage.flush();
            croppedImage.flush();
        }
        // Held softly, so the collector can reclaim the thumbnail and a later call will rebuild
        // it.
        scaledImageRef = new SoftReference<BufferedImage>(imageBuff);
        return imageBuff;
    }

    /**
     * Converts the image for this snapshot into a BufferedImage
     * 
     * @return Copy of the original image
     */
    public BufferedImage getImage()
    {
        // Decodes again on every call, giving a new image each time, or null without data.
        return decodeImage(getPngBytes());
    }

    private static BufferedImage decodeImage(byte[] png)
    {
        BufferedImage image = null;
        if (png != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(png);
                image = ImageIO.read(bis);
                bis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Gets the image width
     * 
     * @return Image width
     */
    public int getWidth()
    {
        return this.width;
    }
    
    /**
     * Gets the image height
     * 
     * @return Image height
     */
    public int getHeight()
    {
        return this.height;
    }

    /**
     * Gets the image aspect ratio
     * 
     * @return Image aspect ratio
     */
    public double getAspectRatio()
    {
        // A zero height gives a ratio of 1.0.
        return (this.height > 0 ? ((double)this.width / this.height) : 1.0f);
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        if (DataFlavor.imageFlavor.equals(flavor)) {
            // Transfers a freshly decoded image, which is null if the snapshot has no data.
            return getImage();
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
    {
        // Always asks for further updates.
        return true;
    }
}
