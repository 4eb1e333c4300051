package RalneMex;

/**
 * A certificate of the store with its bag attributes; "" for an attribute that is absent.
 */
class CertificateEntry {
    String localKeyId = "";
    String friendlyName = "";
    CertificateData certificate;
}
