package beldetia.marvin.util;

import java.io.Serializable;

/**
 * The base of modules: classes created by short name when they are first needed.
 */
public abstract class MarvinModule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The module's function; this base has none and returns <code>null</code>.
     *
     * @param arg the argument
     * @return the result
     */
    public Object modfunc(Object arg) {
        return null;
    }

    /**
     * Creates a module by its short name. A name such as <code>common.MolSelection2</code> stands
     * for <code>beldetia.marvin.common.modules.MolSelection2</code>, and <code>CreateImage</code>
     * for <code>beldetia.marvin.modules.CreateImage</code>.
     *
     * @param name the short name of the module
     * @param h the handler that shows the wait cursor while loading
     * @return the new module, or <code>null</code> when there is no such module
     */
    public static MarvinModule load(String name, HourglassHandler h) {
        int dot = name.lastIndexOf('.');
        String pkg = dot < 0 ? "" : name.substring(0, dot + 1);
        String className = "beldetia.marvin." + pkg + "modules." + name.substring(dot + 1);
        try {
            return (MarvinModule) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
