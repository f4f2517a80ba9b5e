package beldetia.marvin.common.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * This class provides access to the molecule selection.
 */
public class MolSelection2 extends MarvinModule {

    private static final long serialVersionUID = -3367134897672471210L;

    /**
     * On invocation provides the transferable data associated with this module.
     *
     * @param arg a <code>Transferable</code> holding a file list
     * @return an input stream of the first file of the list if any,
     *         otherwise <code>null</code>
     */
    public Object modfunc(Object arg) {
        // Any argument other than a Transferable yields null, as does any failure to read the
        // file-list flavor.
        if (arg instanceof Transferable) {
            Transferable t = (Transferable) arg;
            Object data;
            try {
                data = t.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (Exception e) {
                return null;
            }
            if (data instanceof List) {
                // Only the first file of the list is opened; later entries are ignored, and an
                // empty list or a first entry that is not a File yields null.
                List files = (List) data;
                Object fileObj = files.isEmpty() ? null : files.get(0);
                if (fileObj instanceof File) {
                    File file = (File) fileObj;
                    try {
                        // The caller owns the returned stream and must close it.
                        return new FileInputStream(file);
                    } catch (IOException e) {
                        System.err.println("cannot read file " + file.getPath());
                        return null;
                    }
                }
            } else {
                System.err.println("internal error: file list is not an instance of java.util.List");
            }
        }
        return null;
    }
}
