package RalneMex;

/**
 * Values the PKCS#12 store and its model share.
 */
class Constants {
    /**
     * No bytes: the result of an unknown PBE algorithm and the start value of element content.
     */
    static final byte[] NO_DATA = new byte[0];
    static final String DATA_OID = "1.2.840.113549.1.7.1";
    static final String ENCRYPTED_DATA_OID = "1.2.840.113549.1.7.6";
    static final String KEY_BAG_OID = "1.2.840.113549.1.12.10.1.1";
    static final String SHROUDED_KEY_BAG_OID = "1.2.840.113549.1.12.10.1.2";
    static final String CERT_BAG_OID = "1.2.840.113549.1.12.10.1.3";
}
