package beldetia.marvin.util;

/**
 * An object that can be called by method name, as the editor's modules are.
 */
public interface CallbackIface {

    /**
     * Calls a function of the object.
     *
     * @param method the name of the function
     * @param data its argument, often an array of objects
     * @return the function's result, or <code>null</code>
     */
    Object callback(String method, Object data);
}
