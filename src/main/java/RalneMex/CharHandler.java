/*
 * Receives character data, either as whole arrays or as ranges within one array.
 */
package RalneMex;

/**
 * Receiver of character data.
 */
public interface CharHandler {
   void handleChars(char[] chars) throws Exception;

   void handleCharRange(char[] text, int start, int length) throws Exception;

   void flush();

   void finish() throws Exception;
}
