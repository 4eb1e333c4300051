/*
 * Reads the nine INTEGERs of a PKCS#1 key in sequence order into their fields. Each parse starts
 * where the one before it stopped, and the parse fails when any of the nine is absent.
 */
package RalneMex;

/**
 * PKCS#1 RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1,
 * prime2, exponent1, exponent2, coefficient, ... }, all INTEGERs.
 */
class RsaPrivateKeyStructure extends Asn1Element {
    IntegerElement version = new IntegerElement();
    IntegerElement modulus = new IntegerElement();
    IntegerElement publicExponent = new IntegerElement();
    IntegerElement privateExponent = new IntegerElement();
    IntegerElement prime1 = new IntegerElement();
    IntegerElement prime2 = new IntegerElement();
    IntegerElement exponent1 = new IntegerElement();
    IntegerElement exponent2 = new IntegerElement();
    IntegerElement coefficient = new IntegerElement();

    RsaPrivateKeyStructure() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        for (IntegerElement e : new IntegerElement[] {version, modulus, publicExponent, privateExponent,
                prime1, prime2, exponent1, exponent2, coefficient}) {
            p = e.parse(b, p);
            // A missing INTEGER ends the parse with a DropboxException rather than leaving the
            // field unset.
            if (!e.present) {
                throw new DropboxException("Invalid DER data: RSA key INTEGER expected.");
            }
        }
        // Returns the sequence end, not the position after coefficient, so any content that
        // follows the nine INTEGERs is skipped without being read.
        return end;
    }
}
