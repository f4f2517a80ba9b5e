package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an image on the clipboard.
 */
public class ImageSelection implements Transferable {

    private static final FormatDataFlavor imageFlavor = DataFlavorFactory.imageFormatFlavor;

    private Image image;

    /**
     * Creates the selection.
     *
     * @param image the image
     */
    public ImageSelection(Image image) {
        this.image = image;
    }

    /**
     * Returns the image for the image flavor.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!imageFlavor.equals(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }

    /**
     * The image flavor alone.
     */
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {imageFlavor};
    }

    /**
     * Tells whether the flavor is the image flavor.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return imageFlavor.equals(flavor);
    }
}
