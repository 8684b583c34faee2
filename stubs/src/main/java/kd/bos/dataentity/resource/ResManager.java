/* Stand-in of the host platform (kd.bos): localized texts; the given text is the only language. */
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text, formatted with the arguments when any are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return loadKDString(text, resId, project, args);
    }
}
