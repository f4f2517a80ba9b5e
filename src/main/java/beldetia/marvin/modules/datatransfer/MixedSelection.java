package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * Puts several transferables on the clipboard as one entry.
 */
public class MixedSelection implements Transferable {

    private Vector transferables = new Vector();

    /**
     * Adds a transferable; its flavors are offered after those added before it.
     *
     * @param t the transferable
     */
    public void addTransferable(Transferable t) {
        transferables.add(t);
    }

    /**
     * The data comes from the first transferable that supports the flavor.
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        for (int i = 0; i < transferables.size(); i++) {
            Transferable t = (Transferable) transferables.get(i);
            if (t.isDataFlavorSupported(flavor)) {
                return t.getTransferData(flavor);
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }

    /**
     * The flavors of all the transferables, in the order they were added.
     */
    public DataFlavor[] getTransferDataFlavors() {
        Vector v = new Vector();
        for (int i = 0; i < transferables.size(); i++) {
            DataFlavor[] flavors = ((Transferable) transferables.get(i)).getTransferDataFlavors();
            for (int j = 0; j < flavors.length; j++) {
                v.add(flavors[j]);
            }
        }
        return (DataFlavor[]) v.toArray(new DataFlavor[v.size()]);
    }

    /**
     * Tells whether any of the transferables supports the flavor.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < transferables.size(); i++) {
            if (((Transferable) transferables.get(i)).isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;
    }
}
