package RalneMex;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate as its DER; the JDK reads its fields.
 */
class CertificateData extends Asn1Element {
    private X509Certificate x509;

    CertificateData() {
        tag = 48;
    }

    /**
     * The JDK's certificate of these bytes, made on first use.
     */
    X509Certificate toX509() {
        if (x509 == null) {
            try {
                x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(getEncoded()));
            } catch (CertificateException ex) {
                throw new DropboxException(ex, "Invalid certificate: " + DropboxException.describe(ex));
            }
        }
        return x509;
    }
}
