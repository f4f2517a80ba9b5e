package beldetia.formats;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A stream of molecule data that knows its format: the one given, or else the one recognised from
 * the content. The data is read into memory when the stream is created.
 */
public class MolInputStream extends ByteArrayInputStream {

    private final String format;

    /**
     * Reads the data.
     *
     * @param in the data
     * @param format the format name, or <code>null</code> to recognise it
     * @throws IOException when the data cannot be read
     */
    public MolInputStream(InputStream in, String format) throws IOException {
        super(in.readAllBytes());
        this.format = format != null ? format : recognize(new String(buf, StandardCharsets.UTF_8));
    }

    /**
     * Returns the format of the data.
     *
     * @return the format name: <code>mrv</code>, <code>rxn</code>, <code>mol</code>,
     *         <code>pdb</code> or <code>smiles</code> when recognised
     */
    public String getFormat() {
        return format;
    }

    /**
     * Reads a line, ended by LF, CR or CR LF.
     *
     * @return the line without its end, or <code>null</code> at the end of the data
     */
    public String readLine() {
        if (pos >= count) {
            return null;
        }
        int start = pos;
        int c;
        while ((c = read()) != -1 && c != '\n' && c != '\r') {
        }
        int end = c == -1 ? pos : pos - 1;
        if (c == '\r' && pos < count && buf[pos] == '\n') {
            pos++;
        }
        return new String(buf, start, end - start, StandardCharsets.UTF_8);
    }

    private static String recognize(String text) {
        String s = text.trim();
        if (s.startsWith("<") && (s.indexOf("<cml") >= 0 || s.indexOf("<MDocument") >= 0)) {
            return "mrv";
        }
        if (s.startsWith("$RXN")) {
            return "rxn";
        }
        String[] lines = text.split("\r\n|\r|\n");
        if (text.indexOf("M  END") >= 0 || (lines.length > 3 && lines[3].indexOf("V2000") >= 0)) {
            return "mol";
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("ATOM  ") || lines[i].startsWith("HETATM")
                    || lines[i].startsWith("HEADER") || lines[i].startsWith("COMPND")) {
                return "pdb";
            }
        }
        return "smiles";
    }
}
