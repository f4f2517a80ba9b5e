package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * The drawing settings that painters share: the rendering style and the background.
 */
public class MolPainterCommon {

    private static final String[] STYLE_NAMES = {"wireframe", "sticks", "ballstick", "spacefill"};
    private static final int[] STYLE_CODES = {131072, 262144, 393216, 524288};

    private int renderingStyle = STYLE_CODES[0];

    /**
     * Creates the default settings: wireframe on white.
     */
    public MolPainterCommon() {
    }

    /**
     * Copies the settings of another painter.
     *
     * @param other the settings to copy
     */
    public MolPainterCommon(MolPainterCommon other) {
        renderingStyle = other.renderingStyle;
    }

    /**
     * Returns the background colour.
     *
     * @return white
     */
    public Color getBackground() {
        return Color.white;
    }

    /**
     * Returns the code of the rendering style: 131072 wireframe, 262144 sticks, 393216 ball and
     * stick, 524288 spacefill.
     *
     * @return the style code
     */
    public int getRenderingStyle() {
        return renderingStyle;
    }

    /**
     * Sets the rendering style.
     *
     * @param style "wireframe", "sticks", "ballstick" or "spacefill"
     * @throws IllegalArgumentException for other names
     */
    public void setRendering(String style) {
        for (int i = 0; i < STYLE_NAMES.length; i++) {
            if (STYLE_NAMES[i].equals(style)) {
                renderingStyle = STYLE_CODES[i];
                return;
            }
        }
        throw new IllegalArgumentException("unknown rendering style: " + style);
    }
}
