package app.lib.util.text;

/**
 * Small string helpers.
 */
public class StringUtils {

    /**
     * Joins the given parts in order with nothing between them.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
