package RalneMex;

/**
 * Connection a statement is prepared on.
 */
public interface DbConnection {
}
