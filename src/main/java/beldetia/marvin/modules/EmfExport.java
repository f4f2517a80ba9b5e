package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;

import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Exports drawings as Enhanced Meta Files, through FreeHEP's EMF graphics.
 */
public class EmfExport implements CallbackIface {

    private ByteArrayOutputStream out;
    private EMFGraphics2D graphics;

    /**
     * "createGraphics" with a <code>Dimension</code> starts a drawing of that size and returns
     * its <code>Graphics2D</code>; "doExportImage" ends the drawing and returns the EMF bytes.
     *
     * @param method the function
     * @param data its argument
     * @return the result, or <code>null</code> for other functions
     */
    public Object callback(String method, Object data) {
        if (method.equals("createGraphics")) {
            out = new ByteArrayOutputStream();
            graphics = new EMFGraphics2D(out, (Dimension) data);
            graphics.startExport();
            return graphics;
        } else if (method.equals("doExportImage")) {
            graphics.endExport();
            return out.toByteArray();
        }
        return null;
    }
}
