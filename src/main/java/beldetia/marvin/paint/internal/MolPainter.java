package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

/**
 * A plain 2D painter standing in for the editor's renderer. It draws bonds as lines, double and
 * triple bonds as parallel lines, and the symbols of atoms other than carbon, with their charges.
 */
public class MolPainter {

    private static final int STICKS = 262144;
    private static final int BALLSTICK = 393216;

    private final MolPainterCommon common;
    private CTransform3D rTransform = new CTransform3D();
    private double scale = 20;
    private boolean centralized;
    private Rectangle2D bounds;
    private Dimension screen = new Dimension();

    /**
     * Creates a painter.
     *
     * @param common the settings it draws with
     */
    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    /**
     * Returns the settings the painter draws with.
     *
     * @return the settings
     */
    public MolPainterCommon getCommon() {
        return common;
    }

    /**
     * Returns the transformation applied to the coordinates.
     *
     * @return the transformation
     */
    public CTransform3D getRTransform() {
        return rTransform;
    }

    /**
     * Sets the transformation applied to the coordinates.
     *
     * @param t the transformation
     */
    public void setRTransform(CTransform3D t) {
        rTransform = t;
    }

    /**
     * Returns the drawing scale.
     *
     * @return pixels per coordinate unit
     */
    public double getScale() {
        return scale;
    }

    /**
     * Sets the drawing scale.
     *
     * @param scale pixels per coordinate unit
     */
    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Sets whether the molecule is drawn in the centre of the screen.
     *
     * @param c <code>true</code> to centre it
     */
    public void setCentralized(boolean c) {
        centralized = c;
    }

    /**
     * Sets the coordinate box that is placed on the screen to that of a molecule.
     *
     * @param mol the molecule
     * @param add <code>true</code> to grow the current box so that it holds the molecule too
     */
    public void setBoundsFor(Molecule mol, boolean add) {
        Rectangle2D box = coordinateBox(new Molecule[] {mol});
        bounds = add && bounds != null ? bounds.createUnion(box) : box;
    }

    /**
     * Returns the pixel box of molecules, with a margin for the atom labels.
     *
     * @param mols the molecules
     * @param scale pixels per coordinate unit
     * @return the box
     */
    public Rectangle getBoundsFor(Molecule[] mols, double scale) {
        Rectangle2D box = coordinateBox(mols);
        double s = scale * rTransform.getScale();
        int margin = (int) Math.ceil(s);
        return new Rectangle((int) Math.floor(box.getMinX() * s) - margin,
                             (int) Math.floor(-box.getMaxY() * s) - margin,
                             (int) Math.ceil(box.getWidth() * s) + 2 * margin,
                             (int) Math.ceil(box.getHeight() * s) + 2 * margin);
    }

    /**
     * Sets the size of the surface drawn on.
     *
     * @param size the size in pixels
     */
    public void setScreen(Dimension size) {
        screen = size;
    }

    /**
     * Draws the main molecule of a document.
     *
     * @param g the surface
     * @param doc the document
     * @param extra not used; callers pass <code>null</code>
     */
    public void paintDocument(Graphics2D g, MDocument doc, Object extra) {
        paintMolecule(g, doc.getMainMolecule());
    }

    /**
     * Draws a molecule, or every component of a reaction.
     *
     * @param g the surface
     * @param mol the molecule
     */
    public void paintMolecule(Graphics2D g, Molecule mol) {
        Rectangle2D box = bounds != null ? bounds : coordinateBox(new Molecule[] {mol});
        double s = scale * rTransform.getScale();
        double dx = centralized ? screen.width / 2.0 - box.getCenterX() * s : s - box.getMinX() * s;
        double dy = centralized ? screen.height / 2.0 + box.getCenterY() * s : s + box.getMaxY() * s;
        int style = common.getRenderingStyle();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke((float) (style >= STICKS ? s / 8 : Math.max(1, s / 25)),
                                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setFont(new Font("SansSerif", Font.PLAIN, (int) Math.max(8, Math.round(s * 0.6))));
        IAtomContainer[] parts = mol.getComponents();
        for (int p = 0; p < parts.length; p++) {
            if (style <= BALLSTICK) {
                for (IBond bond : parts[p].bonds()) {
                    paintBond(g, bond, s, dx, dy);
                }
            }
            for (IAtom atom : parts[p].atoms()) {
                Point2d c = point(atom);
                double x = dx + c.x * s;
                double y = dy - c.y * s;
                if (style >= BALLSTICK) {
                    double r = style == BALLSTICK ? s / 5 : s / 2;
                    g.setColor(colorOf(atom));
                    g.fill(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
                }
                paintLabel(g, parts[p], atom, x, y);
            }
        }
    }

    private void paintBond(Graphics2D g, IBond bond, double s, double dx, double dy) {
        Point2d a = point(bond.getBegin());
        Point2d b = point(bond.getEnd());
        double x1 = dx + a.x * s;
        double y1 = dy - a.y * s;
        double x2 = dx + b.x * s;
        double y2 = dy - b.y * s;
        double len = Math.max(1e-6, Math.hypot(x2 - x1, y2 - y1));
        double gap = common.getRenderingStyle() >= STICKS ? s / 5 : s / 8;
        double nx = -(y2 - y1) / len * gap;
        double ny = (x2 - x1) / len * gap;
        int order = bond.getOrder() == null ? 1 : Math.max(1, bond.getOrder().numeric());
        g.setColor(Color.black);
        for (int i = 0; i < order; i++) {
            double k = i - (order - 1) / 2.0;
            g.draw(new Line2D.Double(x1 + k * nx, y1 + k * ny, x2 + k * nx, y2 + k * ny));
        }
    }

    /**
     * Writes the symbol of an atom other than carbon, and of a charged or lone carbon, on a patch
     * of background.
     */
    private void paintLabel(Graphics2D g, IAtomContainer part, IAtom atom, double x, double y) {
        int charge = atom.getFormalCharge() == null ? 0 : atom.getFormalCharge().intValue();
        if (atom.getSymbol().equals("C") && charge == 0 && part.getConnectedBondsCount(atom) > 0) {
            return;
        }
        String label = atom.getSymbol();
        if (charge != 0) {
            label += (Math.abs(charge) > 1 ? String.valueOf(Math.abs(charge)) : "")
                + (charge > 0 ? "+" : "-");
        }
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(label);
        int h = fm.getAscent();
        if (common.getRenderingStyle() < BALLSTICK) {
            g.setColor(common.getBackground());
            g.fill(new Rectangle2D.Double(x - w / 2.0 - 1, y - h / 2.0 - 1, w + 2, h + 2));
        }
        g.setColor(common.getRenderingStyle() < BALLSTICK ? colorOf(atom) : Color.black);
        g.drawString(label, (float) (x - w / 2.0), (float) (y + h / 2.0 - fm.getDescent() / 2.0));
    }

    private static Color colorOf(IAtom atom) {
        String symbol = atom.getSymbol();
        if (symbol.equals("O")) {
            return Color.red;
        } else if (symbol.equals("N")) {
            return Color.blue;
        } else if (symbol.equals("C")) {
            return Color.gray;
        }
        return Color.darkGray;
    }

    private static Point2d point(IAtom atom) {
        if (atom.getPoint2d() != null) {
            return atom.getPoint2d();
        }
        return atom.getPoint3d() != null ? new Point2d(atom.getPoint3d().x, atom.getPoint3d().y)
                                         : new Point2d();
    }

    private static Rectangle2D coordinateBox(Molecule[] mols) {
        Rectangle2D box = null;
        for (int m = 0; m < mols.length; m++) {
            IAtomContainer[] parts = mols[m].getComponents();
            for (int p = 0; p < parts.length; p++) {
                for (IAtom atom : parts[p].atoms()) {
                    Point2d c = point(atom);
                    if (box == null) {
                        box = new Rectangle2D.Double(c.x, c.y, 0, 0);
                    } else {
                        box.add(c.x, c.y);
                    }
                }
            }
        }
        return box != null ? box : new Rectangle2D.Double();
    }
}
