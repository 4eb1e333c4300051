package RalneMex;

/**
 * The text setting of a stream's listener: whether collected text may span several lines.
 */
public class TextCollector {
   private boolean multiLine = true;

   public void setMultiLine(boolean multiLine) {
      this.multiLine = multiLine;
   }
}
