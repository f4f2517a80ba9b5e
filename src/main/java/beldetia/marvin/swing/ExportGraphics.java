package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A drawing surface of an export module, such as a vector graphics file.
 */
public class ExportGraphics {

    private final Dimension size;
    private final Color background;

    /**
     * Describes the surface.
     *
     * @param size its size
     * @param background the colour it is filled with
     */
    public ExportGraphics(Dimension size, Color background) {
        this.size = size;
        this.background = background;
    }

    /**
     * Starts the export module's drawing and fills it with the background.
     *
     * @param exporter the export module
     * @return the surface to draw on
     */
    public Graphics2D getGraphics2D(CallbackIface exporter) {
        Graphics2D g = (Graphics2D) exporter.callback("createGraphics", size);
        g.setColor(background);
        g.fillRect(0, 0, size.width, size.height);
        return g;
    }
}
