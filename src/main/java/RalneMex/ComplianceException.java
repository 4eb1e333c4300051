package RalneMex;

/**
 * Refusal of an algorithm that FIPS compliance mode does not allow.
 */
class ComplianceException extends DropboxException {
    ComplianceException(String message) {
        super(message);
    }
}
