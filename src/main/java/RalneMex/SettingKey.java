package RalneMex;

/**
 * Names of the driver settings.
 */
public enum SettingKey {
   JdbcDbUrlPattern
}
