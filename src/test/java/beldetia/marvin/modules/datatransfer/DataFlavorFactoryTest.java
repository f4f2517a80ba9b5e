/*
 * Checks that DataFlavorFactory lists seven FormatDataFlavors in a fixed key order and that
 * findFormatDataFlavor returns those same instances by key, with null for "emf".
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

public class DataFlavorFactoryTest {

    @Test
    public void flavorsAreListedInOrderAndFoundByFormatKey() {
        Vector supported = DataFlavorFactory.getSupportedFlavorsVector();
        String[] keys = {"mrv", "mol", "rxn", "image", "PlainText", "String", "smiles"};
        assertEquals(keys.length, supported.size());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], ((FormatDataFlavor) supported.get(i)).getFormat());
            assertSame(supported.get(i), DataFlavorFactory.findFormatDataFlavor(keys[i]));
        }
        assertNull(DataFlavorFactory.findFormatDataFlavor("emf"));
        // Unknown keys leave a null slot rather than being dropped, so each result position
        // matches its requested key.
        Vector selected = DataFlavorFactory.createSelectedFlavorsVector(new String[] {"smiles", "x", "mol"});
        assertEquals(3, selected.size());
        assertSame(DataFlavorFactory.smilesFormatFlavor, selected.get(0));
        assertNull(selected.get(1));
        assertSame(DataFlavorFactory.molFormatFlavor, selected.get(2));
    }
}
