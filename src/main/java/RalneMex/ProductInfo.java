/*
 * Holds constant strings for the vendor name, product name and version.
 */
package RalneMex;

public class ProductInfo {
   public static final String VENDOR_NAME = "AcmeSoft";
   public static final String VERSION = "21.0.8196.0";
   public static final String PRODUCT_NAME = "HarperDB";
}
