package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * This class is used for copying molecules to the clipboard
 * Currently supported formats: "emf" - vector metafile
 */

public class GraphicsStreamSelection implements Transferable
{
    /**
     * The factory's EMF flavor; outside Windows it is not among the supported flavors.
     */
    private static FormatDataFlavor emfFlavor = DataFlavorFactory.emfFormatFlavor;

    private CopyControl copyControl = null;

    private int verbosity = 0;


    public GraphicsStreamSelection(CopyControl control){
        copyControl = control;
    }

    /**
     * The stream is built when the clipboard asks for it, so it reflects the molecule held by the
     * CopyControl at that moment. It may be null when export is unavailable.
     */
    public Object getTransferData(DataFlavor dataFlavor)
      throws UnsupportedFlavorException, IOException {
        if(verbosity>0) {
            System.err.println("Clipboard request:"+dataFlavor);
        }
        if(emfFlavor.equals(dataFlavor)) {
            String format = emfFlavor.getFormat();
            // A flavor without a format key, or a selection without a control, yields null.
            if(format == null || copyControl == null) {
                // error
                return null;
            } else {
                return copyControl.createGraphicsStream(format);
            }
        }
        if(verbosity>0) {
            System.err.println("Unsupported flavor.");
        }
        // Any other flavor is rejected, as the Transferable contract requires.
        throw new UnsupportedFlavorException(dataFlavor);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { emfFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return emfFlavor.equals(flavor);
    }

}
