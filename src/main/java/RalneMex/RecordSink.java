package RalneMex;

/**
 * Receiver of records.
 */
public interface RecordSink {
}
