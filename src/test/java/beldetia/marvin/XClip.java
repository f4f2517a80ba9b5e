package beldetia.marvin;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Test support: reads and writes the X clipboard through xclip, another program, and reads
 * molecules from text.
 */
public class XClip {

    /** Another program's copy of a text; returns once Java's clipboard gives that text. */
    public static void copy(String text) throws Exception {
        Process p = new ProcessBuilder("xclip", "-selection", "clipboard", "-i").start();
        try (OutputStream out = p.getOutputStream()) {
            out.write(text.getBytes());
        }
        p.waitFor();
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        for (int i = 0; i < 100; i++) {
            try {
                if (text.equals(clipboard.getData(DataFlavor.stringFlavor))) {
                    return;
                }
            } catch (Exception e) {
                // not yet the new owner's text
            }
            Thread.sleep(50);
        }
    }

    /** Reads a target of the clipboard as another program does. */
    public static byte[] paste(String target) throws Exception {
        Process p = new ProcessBuilder("xclip", "-selection", "clipboard", "-o", "-t", target).start();
        byte[] data = p.getInputStream().readAllBytes();
        p.waitFor();
        return data;
    }

    /** The targets that the clipboard offers to other programs. */
    public static List targets() throws Exception {
        return Arrays.asList(new String(paste("TARGETS")).split("\n"));
    }

    /** Reads a molecule, recognising its format. */
    public static Molecule read(String text) throws Exception {
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(text.getBytes()), null);
        return MolLoader.createImporter(in, null).readMol(null);
    }
}
