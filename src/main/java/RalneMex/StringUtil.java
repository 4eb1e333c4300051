package RalneMex;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the driver's parts.
 */
public class StringUtil {
   private static final Pattern URL_PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

   public static boolean isNullOrEmpty(String value) {
      return value == null || value.length() == 0;
   }

   public static boolean equalsIgnoreCase(String a, String b) {
      return a == null ? b == null : a.equalsIgnoreCase(b);
   }

   /**
    * True when the array holds the value.
    */
   public static boolean contains(String[] values, String value) {
      if (values != null) {
         for (String v : values) {
            if (v != null && v.equals(value)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * The simple name of the object's class.
    */
   public static String getShortName(Object obj) {
      return obj.getClass().getSimpleName();
   }

   /**
    * The number in the text, or the default when the text holds none.
    */
   public static int parseInt(String value, int defaultValue) throws CoreException {
      try {
         return Integer.parseInt(value.trim());
      } catch (RuntimeException e) {
         return defaultValue;
      }
   }

   /**
    * Fills each ${Name} of the pattern with the value of Name in the url's Name=Value pairs
    * (separated by ';'); names match in any case, and a name the url lacks gives empty text.
    */
   public static String applyUrlPattern(String url, String pattern) {
      TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      for (String pair : url.split(";")) {
         int eq = pair.indexOf('=');
         if (eq > 0) {
            values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
         }
      }
      Matcher m = URL_PLACEHOLDER.matcher(pattern);
      StringBuffer result = new StringBuffer();
      while (m.find()) {
         String value = values.get(m.group(1));
         m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
      }
      m.appendTail(result);
      return result.toString();
   }
}
