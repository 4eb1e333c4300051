package RalneMex;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The driver's settings; current holds those in force.
 */
public class DriverSettings {
   public static final DriverSettings current = new DriverSettings();

   private final ConcurrentHashMap<SettingKey, String> values = new ConcurrentHashMap<SettingKey, String>();

   /**
    * The setting's value, or the default when it is not set.
    */
   public String get(SettingKey key, String defaultValue) {
      return this.values.getOrDefault(key, defaultValue);
   }

   /**
    * Sets the value; null removes it.
    */
   public void set(SettingKey key, String value) {
      if (value == null) {
         this.values.remove(key);
      } else {
         this.values.put(key, value);
      }
   }
}
