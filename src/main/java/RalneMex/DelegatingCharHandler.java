package RalneMex;

/**
 * Forwards character data and flush calls to the wrapped handler.
 */
public class DelegatingCharHandler implements CharHandler {
   private CharHandler delegate;

   public DelegatingCharHandler(CharHandler thedelegate) {
      this.delegate = thedelegate;
   }

   @Override
   public void handleChars(char[] warnings) throws Exception {
      this.delegate.handleChars(warnings);
   }

   @Override
   public void handleCharRange(char[] text, int start, int length) throws Exception {
      this.delegate.handleCharRange(text, start, length);
   }

   @Override
   public void flush() {
      this.delegate.flush();
   }

   @Override
   public void finish() throws Exception {
   }
}
