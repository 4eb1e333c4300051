package RalneMex;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Class loaders registered by class name; lookup loads a registered class through its loader.
 */
public class ClassRegistry {
   private static final ConcurrentHashMap<String, ClassLoader> loaders = new ConcurrentHashMap<String, ClassLoader>();

   public static void register(String className, ClassLoader loader) {
      loaders.put(className, loader);
   }

   /**
    * Loads the class through its registered loader, or through this class's loader when none is
    * registered.
    */
   public static Class<?> lookup(String className) throws ClassNotFoundException {
      ClassLoader loader = loaders.get(className);
      return Class.forName(className, true, loader != null ? loader : ClassRegistry.class.getClassLoader());
   }
}
