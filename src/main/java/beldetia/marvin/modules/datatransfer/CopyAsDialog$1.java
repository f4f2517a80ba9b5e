/*
 * Declares an empty class with no members.
 */
package beldetia.marvin.modules.datatransfer;

class CopyAsDialog$1 {
}
