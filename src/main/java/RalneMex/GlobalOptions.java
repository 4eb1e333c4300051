package RalneMex;

public class GlobalOptions {
   public static boolean fipsMode;
}
