/*
 * Passes a class name and its class loader to ClassRegistry.register.
 */
package RalneMex;

public class ClassLoaderHelper {
   public static void registerWithLoader(String className, ClassLoader loader) {
      ClassRegistry.register(className, loader);
   }
}
