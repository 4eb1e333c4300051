package RalneMex;

/**
 * Makes DataItem rows.
 */
public class DataItems {
   public static DataItem newItem() {
      return new DataItem();
   }
}
