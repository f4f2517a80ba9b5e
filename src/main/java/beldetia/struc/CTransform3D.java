package beldetia.struc;

/**
 * The rotation and zoom that a painter applies to molecule coordinates before drawing them. This
 * library needs its scale part only.
 */
public class CTransform3D {

    private double scale = 1.0;

    /**
     * Sets the factor by which coordinates are multiplied.
     *
     * @param scale the factor
     */
    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Returns the factor by which coordinates are multiplied.
     *
     * @return the factor
     */
    public double getScale() {
        return scale;
    }
}
