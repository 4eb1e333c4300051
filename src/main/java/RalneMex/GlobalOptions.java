package RalneMex;

/**
 * Settings that hold for the whole process.
 */
public class GlobalOptions {
   public static boolean fipsMode;
}
