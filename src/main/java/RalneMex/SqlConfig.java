package RalneMex;

/**
 * SQL settings a statement is built with.
 */
public class SqlConfig {
}
