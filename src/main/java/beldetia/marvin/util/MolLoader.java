package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;

/**
 * Creates the importers that read molecules.
 */
public class MolLoader {

    /**
     * Creates an importer for a stream.
     *
     * @param in the stream, which knows its format
     * @param options import options, or <code>null</code>
     * @return the importer
     */
    public static MRecordImporter createImporter(MolInputStream in, String options) {
        MRecordImporter importer = new MRecordImporter(in);
        importer.setOptions(options);
        return importer;
    }
}
