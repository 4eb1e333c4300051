package RalneMex;

/**
 * Receiver of a store operation's progress.
 */
public interface ProgressListener {
}
