package RalneMex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * A store of certificates and private keys: what it loaded, and the reading of its certificates.
 */
public abstract class KeyStoreBase {
    /**
     * The CertificateEntry items of the store, in store order.
     */
    public Vector certificates = new Vector();
    protected String storePassword = "";
    /**
     * The input as loaded, which holds the file path when the format is 2, or the store last
     * saved.
     */
    protected byte[] storeData = Constants.NO_DATA;
    protected int format;
    /**
     * FIPS compliance mode, as GlobalOptions has it when the store is made.
     */
    protected boolean fipsMode = GlobalOptions.fipsMode;
    /**
     * The security provider that builds the keys; "" for the JDK's choice.
     */
    protected String keyConfig = "";

    public abstract void load(int inputFormat, byte[] inputBytes, String inputPassword);

    public abstract String getEncodedKey(String alias, byte[] publicKeyHash);

    public abstract boolean containsAlias(String alias);

    public abstract String getFriendlyName(String alias);

    public abstract int getKeyType();

    public abstract PrivateKey getPrivateKey(String alias);

    public abstract void storeTo(CertificateWriter s) throws Exception;

    public abstract PublicKey getPublicKey(String alias, byte[] publicKeyHash);

    public abstract void saveKeyStore(String password, int keyEncryptionAlg, int macAlgorithm, int padding,
            EncryptionSettings encAlg, ProtectionSettings encryptionPassword, Vector certStoreTypeOids,
            String friendlyName, int isFipsCompliant, String encryptionIterations,
            String keyEncryptionIterations);

    public abstract void removeKey(String alias);

    public abstract String getPrivateKeyPem(String alias);

    /**
     * The subject name in RFC 2253 form, such as "CN=Test,O=Example".
     */
    protected String getSubject(CertificateData cert) {
        return cert.toX509().getSubjectX500Principal().getName(X500Principal.RFC2253);
    }

    protected String getIssuer(CertificateData cert) {
        return cert.toX509().getIssuerX500Principal().getName(X500Principal.RFC2253);
    }

    /**
     * The serial number in upper-case hex.
     */
    protected String getSerialNumber(CertificateData cert) {
        return cert.toX509().getSerialNumber().toString(16).toUpperCase();
    }

    protected byte[] encodeCertificate(CertificateData cert) {
        return cert.getEncoded();
    }

    protected String toPemString(CertificateData cert) {
        return ByteUtils.toText(ByteUtils.toPem(encodeCertificate(cert), "CERTIFICATE"));
    }

    protected PublicKey extractPublicKey(CertificateData cert) {
        return cert.toX509().getPublicKey();
    }
}
