package RalneMex;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds the rows of an XML stream: each row maps element paths to text. A row joins the queue of
 * finished rows when it begins, so clearing the builder for the next row never empties it.
 */
public class RowBuilder {
   private String rowPath;
   private boolean flatten;
   private Hashtable<String, String> values = new Hashtable<String, String>();
   private ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();

   public void setRowPath(String rowPath) {
      this.rowPath = rowPath;
   }

   public String getRowPath() {
      return this.rowPath;
   }

   public boolean hasRowPath() {
      return !StringUtil.isNullOrEmpty(this.rowPath);
   }

   /**
    * With flatten on, typed values are keyed by their path; otherwise by their element name.
    */
   public void setFlatten(boolean flatten) {
      this.flatten = flatten;
   }

   /**
    * Starts an empty row for the row element at the path and queues it.
    */
   public void beginRow(String path) {
      this.values = new Hashtable<String, String>();
      this.rows.add(this.values);
   }

   /**
    * Sets a value of the current row; a null value leaves the key without a value.
    */
   public void put(String key, String value) {
      if (value == null) {
         this.values.remove(key);
      } else {
         this.values.put(key, value);
      }
   }

   /**
    * Sets the text of the element named name at the path.
    */
   public void putTyped(String key, String name, String text) {
      this.put(this.flatten ? key : name, text);
   }

   public Hashtable<String, String> getValues() {
      return this.values;
   }

   public boolean hasValues() {
      return !this.values.isEmpty();
   }

   /**
    * Leaves the current row as it is, queued, and starts the builder afresh.
    */
   public void clear() {
      this.values = new Hashtable<String, String>();
   }

   /**
    * The queued rows in the order they began; the queue is emptied.
    */
   public ArrayList<Hashtable<String, String>> takeRows() {
      ArrayList<Hashtable<String, String>> taken = this.rows;
      this.rows = new ArrayList<Hashtable<String, String>>();
      return taken;
   }
}
