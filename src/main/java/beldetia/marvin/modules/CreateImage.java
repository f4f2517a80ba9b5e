package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Creates the in-memory images that structures are painted on.
 */
public class CreateImage extends MarvinModule implements CallbackIface {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an image.
     *
     * @param method not used
     * @param data <code>{Dimension size, Integer rgb}</code>: the image's size and the colour
     *             it is filled with
     * @return the new image
     */
    public Object callback(String method, Object data) {
        Object[] args = (Object[]) data;
        Dimension size = (Dimension) args[0];
        BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(((Integer) args[1]).intValue()));
        g.fillRect(0, 0, size.width, size.height);
        g.dispose();
        return img;
    }
}
