/*
 * CharHandler that passes chars, char ranges and flush calls straight to a wrapped handler; finish
 * does nothing and is not forwarded.
 */
package RalneMex;

public class DelegatingCharHandler implements CharHandler {
   private CharHandler delegate;

   public DelegatingCharHandler(CharHandler delegate) {
      this.delegate = delegate;
   }

   @Override
   public void handleChars(char[] chars) throws Exception {
      this.delegate.handleChars(chars);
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
