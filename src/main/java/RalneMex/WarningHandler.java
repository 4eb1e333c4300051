package RalneMex;

/**
 * Receiver of the warnings a ResultSetReader meets.
 */
public interface WarningHandler {
}
