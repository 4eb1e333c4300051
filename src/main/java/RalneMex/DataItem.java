package RalneMex;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One row of named attributes, each holding one or more text values, kept in the order set.
 */
public class DataItem {
   private LinkedHashMap<String, ArrayList<String>> attributes;

   /**
    * Adds the value to the attribute, after the values it already holds.
    */
   public void setAttribute(String name, String value) throws ProcessingException {
      if (this.attributes == null) {
         this.attributes = new LinkedHashMap<String, ArrayList<String>>();
      }
      this.attributes.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
   }

   /**
    * The value at the index of the attribute, or null when there is none.
    */
   public String getAttribute(String name, int index) throws ProcessingException {
      ArrayList<String> values = this.attributes == null ? null : this.attributes.get(name);
      return values == null || index >= values.size() ? null : values.get(index);
   }

   /**
    * False until the first attribute is set.
    */
   public boolean hasAttributeMap() {
      return this.attributes != null;
   }

   public LinkedHashMap<String, ArrayList<String>> getAttributeMap() {
      return this.attributes;
   }

   public String[] getAttributeNames() {
      return this.attributes == null ? new String[0] : this.attributes.keySet().toArray(new String[0]);
   }
}
