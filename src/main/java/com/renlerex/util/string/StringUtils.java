package com.renlerex.util.string;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Static helpers for strings: comparing, joining, trimming and HTML escaping.
 */
@ExtensionInterface
public final class StringUtils {

    private static final Pattern HTML_COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    private static final Comparator<Object> TO_STRING_COMPARATOR =
            (o1, o2) -> String.valueOf(o1).compareTo(String.valueOf(o2));

    private static final Comparator<Object[]> TO_STRING_ARRAY_COMPARATOR = (a1, a2) -> {
        int n = Math.min(a1.length, a2.length);
        for (int i = 0; i < n; i++) {
            int c = TO_STRING_COMPARATOR.compare(a1[i], a2[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a1.length, a2.length);
    };

    private StringUtils() {
    }

    /**
     * Returns a comparator that orders objects by their string form ("null" for null).
     */
    public static Comparator<Object> getToStringComparator() {
        return TO_STRING_COMPARATOR;
    }

    /**
     * Returns a comparator that orders arrays cell by cell by the string form of the cells; of
     * two arrays that agree as far as the shorter goes, the shorter comes first.
     */
    public static Comparator<Object[]> getToStringArrayComparator() {
        return TO_STRING_ARRAY_COMPARATOR;
    }

    /**
     * Removes all HTML comments ("&lt;!-- ... --&gt;") from the text.
     */
    public static String removeHtmlComments(String text) {
        return HTML_COMMENT.matcher(text).replaceAll("");
    }

    /**
     * Escapes the characters that HTML gives a meaning (&amp;, &lt;, &gt;, &quot;, ').
     *
     * @param text the text, null gives an empty text
     * @param addHtmlTags whether the result is wrapped in &lt;html&gt; tags, so that Swing
     *            components render it as HTML
     */
    public static String getHtmlEscapedString(String text, boolean addHtmlTags) {
        StringBuilder sb = new StringBuilder();
        if (addHtmlTags) {
            sb.append("<html>");
        }
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '&':
                        sb.append("&amp;");
                        break;
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    case '"':
                        sb.append("&quot;");
                        break;
                    case '\'':
                        sb.append("&#39;");
                        break;
                    default:
                        sb.append(c);
                }
            }
        }
        if (addHtmlTags) {
            sb.append("</html>");
        }
        return sb.toString();
    }

    /**
     * Builds an HTML text of a title (bold) above a description, both escaped, with the
     * description's line breaks kept. Returns null when both are null or blank.
     */
    public static String getHtmlFormattedDescription(String title, String description) {
        boolean hasTitle = title != null && !title.trim().isEmpty();
        boolean hasDescription = description != null && !description.trim().isEmpty();
        if (!hasTitle && !hasDescription) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<html>");
        if (hasTitle) {
            sb.append("<b>").append(getHtmlEscapedString(title.trim(), false)).append("</b>");
        }
        if (hasDescription) {
            if (hasTitle) {
                sb.append("<br>");
            }
            sb.append(getHtmlEscapedString(description.trim(), false).replace("\n", "<br>"));
        }
        return sb.append("</html>").toString();
    }

    /**
     * Compares two strings after trimming them; null counts as empty.
     */
    public static boolean equalsWithTrim(String s1, String s2) {
        return (s1 == null ? "" : s1.trim()).equals(s2 == null ? "" : s2.trim());
    }

    /**
     * Returns the trimmed strings of the array, in order.
     *
     * @param removeEmpty whether strings that are empty after trimming are left out
     */
    public static List<String> getTrimmedListFromArray(String[] array, boolean removeEmpty) {
        List<String> result = new ArrayList<>();
        if (array != null) {
            for (String s : array) {
                String trimmed = s == null ? "" : s.trim();
                if (!removeEmpty || !trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }

    /**
     * Joins the string forms of the elements with the separator; null gives an empty string.
     */
    public static String toString(Collection<?> collection, String separator) {
        StringBuilder sb = new StringBuilder();
        if (collection != null) {
            boolean first = true;
            for (Object o : collection) {
                if (!first) {
                    sb.append(separator);
                }
                first = false;
                sb.append(o);
            }
        }
        return sb.toString();
    }

    /**
     * Sorts the elements by their string form and joins them with ", ".
     */
    public static String createSortedAndCommaAppendedString(Collection<?> collection) {
        List<Object> sorted = new ArrayList<>(collection);
        sorted.sort(TO_STRING_COMPARATOR);
        return toString(sorted, ", ");
    }

    /**
     * Compares strings made of parts, such as grid labels "A.10" and "A.9": both are split at
     * the delimiters (regular expressions), and the parts are compared in turn, numerically when
     * both are integers, else as text. Of two strings that agree as far as the shorter goes, the
     * one with fewer parts comes first; null comes before any string.
     *
     * @param caseSensitive whether text parts are compared with regard to case
     * @param delimiters regular expressions of the delimiters
     */
    public static int compareDelimetedStringWithIntegers(String s1, String s2, boolean caseSensitive,
            String... delimiters) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        String regex = "(?:" + String.join("|", delimiters) + ")+";
        String[] parts1 = s1.split(regex);
        String[] parts2 = s2.split(regex);
        int n = Math.min(parts1.length, parts2.length);
        for (int i = 0; i < n; i++) {
            String p1 = parts1[i];
            String p2 = parts2[i];
            int c;
            if (INTEGER.matcher(p1).matches() && INTEGER.matcher(p2).matches()) {
                c = new BigInteger(p1).compareTo(new BigInteger(p2));
            } else {
                c = caseSensitive ? p1.compareTo(p2) : p1.compareToIgnoreCase(p2);
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(parts1.length, parts2.length);
    }
}
