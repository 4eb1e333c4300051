package RalneMex;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The attributes of the element being read, by index.
 */
public class XmlAttributes extends AttributesImpl {
   public int count() {
      return this.getLength();
   }

   /**
    * The attribute's name as written, with its prefix.
    */
   public String getName(int index) {
      return this.getQName(index);
   }
}
