package naming;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns any text, such as a folder path, into one safe file name.
 */
public class FileNames {

    // URL-encodes the text: separators and other signs become %XX, so the name has no '/'.
    public static String encodeName(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
