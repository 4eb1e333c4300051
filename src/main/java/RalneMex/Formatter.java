package RalneMex;

/**
 * Turns an attribute value into display text.
 */
public interface Formatter {
   String getDocumentation();

   String format(String value, String[] args) throws ProcessingException;
}
