package RalneMex;

/**
 * Receives the certificates of a store, one call each.
 */
public interface CertificateWriter {
    /**
     * @param certificate the certificate in PEM form
     * @param subject the subject name
     * @param issuer the issuer name
     * @param serialNumber the serial number in hex
     * @param hasPrivateKey whether the store holds the certificate's private key
     */
    void addCertificate(byte[] certificate, String subject, String issuer, String serialNumber,
            boolean hasPrivateKey) throws Exception;
}
