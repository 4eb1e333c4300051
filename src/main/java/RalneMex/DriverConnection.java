package RalneMex;

/**
 * The driver's connection, on which statements are prepared and XML streams are opened.
 */
public class DriverConnection implements DbConnection {
}
