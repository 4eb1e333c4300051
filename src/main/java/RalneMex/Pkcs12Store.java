package RalneMex;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

/**
 * Implements access to a store that contains private keys and certificates in
 * PKCS#12 format. This can be used for P12 and PFX files.
 */
public class Pkcs12Store extends KeyStoreBase {
    /**
     * Holds the algorithm OID of the last private key decoded by decryptKeyBag, getKeyType or
     * getPrivateKey; getPrivateKeyPem reads it right after decryptKeyBag sets it, so that order
     * must be kept.
     */
    private String keyAlgorithmOid = "";
    /**
     * ParseState entries in the order the key bags appear; findEntry and getKeyType rely on this
     * order, with the first entry used as the default.
     */
    private Vector entries = new Vector();

    /**
     * The access mode is lenient when it allows to read the first private key
     * entry of the store when no entry matches the requested alias.
     */
    public boolean lenient = false;

    /**
     * Constructor
     */
    protected Pkcs12Store() {
    }

    /**
     * Constructor
     * @param lenientAccess when set to true getPrivateKey and getPrivateKeyPem
     * will return the first private key entry when no entry matches the
     * requested alias
     */
    protected Pkcs12Store(boolean lenientAccess) {
        this.lenient = lenientAccess;
    }

    /**
     * Opens the keystore in PKCS#12 format
     * 
     * @param inputFormat
     *            The format of the inputBytes parameter
     * @param inputBytes
     *            The certificate store to load
     * @param inputPassword
     *            The password required to access the certificate data in the
     *            input bytes
     */
    @Override
    public void load(int inputFormat, byte[] inputBytes, String inputPassword) {
        storePassword = inputPassword;
        // The original input is kept, because when the format is 2 it holds the file path that
        // saveKeyStore writes back to.
        storeData = ByteUtils.copy(inputBytes);
        format = inputFormat;

        // Format 2 means inputBytes holds a path; an unreadable or empty file leaves the store
        // empty without any error.
        if (inputFormat == 2) {
            byte[] b = CryptoUtils.readFile(ByteUtils.pathOf(inputBytes));
            if (b == null || b.length == 0) {
                return;
            }
            inputBytes = b;
        } else if (inputBytes.length == 0) {
            return;
        }

        // Non-binary input is treated as text and decoded to DER before parsing.
        if (!ByteUtils.isBinary(inputBytes)) {
            inputBytes = ByteUtils.decode(1, inputBytes);
        }

        try {
            loadCertificates(inputBytes);
        } catch (DropboxException ex) {
            // Parse failures are rethrown with a message that covers both a malformed store and a
            // wrong password, since the two cannot be told apart here.
            throw new DropboxException(ex,
                    "Cannot open certificate store: Invalid format or the specified password is not correct.");
        }
    }

    /**
     * Walks the authSafe of the PFX: plain data sections are parsed directly, while encrypted
     * sections are decrypted with the store password first. Other content types are skipped, and
     * an authSafe that is not DataContent gives an empty list and no entries.
     */
    private void loadCertificates(byte[] data) throws DropboxException {
        PfxData pfx = new PfxData();
        pfx.decode(data);

        ContentInfoList dataItems = new ContentInfoList();

        if (pfx.authSafe.content.inner instanceof DataContent) {
            dataItems.decode(((DataContent) pfx.authSafe.content.inner).value); // extract the PKCS7Data from the
                                                                               // Content
        }

        for (int i = 0; i < dataItems.size(); i++) {
            ContentInfo contentInfo = dataItems.get(i);
            if (contentInfo.content.inner instanceof DataContent) {
                parseSafeBags(((DataContent) contentInfo.content.inner).value);
            } else if (contentInfo.content.inner instanceof EncryptedDataContent) {
                EncryptedDataContent encryptedData = (EncryptedDataContent) contentInfo.content.inner;
                String keyAlgorithm = encryptedData.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.id;
                Asn1Element parameters = encryptedData.encryptedContentInfo.contentEncryptionAlgorithm.parameters;
                parseSafeBags(decryptContent(encryptedData.encryptedContentInfo.encryptedContent.value, keyAlgorithm, parameters));
            }
        }
    }

    /**
     * Sorts safe bags into certificates and key entries. Only certificate bags of the X.509 cert
     * type are kept, and both shrouded and unencrypted key bags become ParseState entries.
     */
    private void parseSafeBags(byte[] data) {
        SafeBagList safeBags = new SafeBagList();
        safeBags.decode(data);

        for (int i = 0; i < safeBags.size(); i++) {
            SafeBag safeBag = safeBags.get(i);
            if (safeBag.bagValue.inner instanceof CertBag) {
                CertBag certBag = (CertBag) safeBag.bagValue.inner;
                if (certBag.certId.id.equals("1.2.840.113549.1.9.22.1")) {
                    CertificateData certificate = new CertificateData();
                    certificate.decode(((OctetString) certBag.certValue.inner).value);
                    CertificateEntry entry = new CertificateEntry();
                    entry.localKeyId = getAttribute(safeBag.bagAttributes.elements,
                            "1.2.840.113549.1.9.21");
                    entry.friendlyName = getAttribute(
                            safeBag.bagAttributes.elements,
                            "1.2.840.113549.1.9.20");
                    entry.certificate = certificate;
                    certificates.add(entry);
                }
            } else if (safeBag.bagValue.inner instanceof ShroudedKeyBag) {
                ParseState entry = new ParseState();
                entry.localKeyId = getAttribute(safeBag.bagAttributes.elements,
                        "1.2.840.113549.1.9.21");
                entry.friendlyName = getAttribute(safeBag.bagAttributes.elements,
                        "1.2.840.113549.1.9.20");
                entry.keyBag = (ShroudedKeyBag) safeBag.bagValue.inner;
                entries.add(entry);
            } else if (safeBag.bagValue.inner instanceof DefaultState) {
                ParseState entry = new ParseState();
                entry.localKeyId = getAttribute(safeBag.bagAttributes.elements,
                        "1.2.840.113549.1.9.21");
                entry.friendlyName = getAttribute(safeBag.bagAttributes.elements,
                        "1.2.840.113549.1.9.20");
                entry.keyInfo = (DefaultState) safeBag.bagValue.inner;
                entries.add(entry);
            }
        }
    }

    /**
     * Returns the first value of the matching bag attribute: the local key id as formatted bytes
     * when it is an OCTET STRING (tag 4), or the friendly name as UTF-16BE text when it is a
     * BMPString (tag 30). Any other case, including an absent attribute, returns "".
     */
    private String getAttribute(Vector attributes, String id) {
        for (int i = 0; i < attributes.size(); i++) {
            Pkcs9Attribute att = (Pkcs9Attribute) attributes.get(i);
            if (att.type.id.equals(id)) {
                Asn1Element elem = att.values.get(0);
                byte[] b = elem.value;
                if (id.equals("1.2.840.113549.1.9.21")
                        && elem.tag == 4) {
                    return ByteUtils.format(b, 0, b.length);
                } else if (id.equals(
                        "1.2.840.113549.1.9.20")
                        && elem.tag == 30) {
                    String result = ByteUtils.decodeString(b,
                            "UTF-16BE");

                    // remove trailing null characters, which are decoded as regular characters
                    while (result.length() > 0 && result.charAt(result.length() - 1) == 0) {
                        result = result.substring(0, result.length() - 1);
                    }

                    return result;
                }
            }
        }
        return "";
    }

    /**
     * Retrieves a certificate of the store as a string.
     * 
     * @param alias
     *            The required certificate alias, or "*" for any certificate
     * @param publicKeyHash
     *            An optional value that selects the certificate it matches
     * @return The encoded certificate
     */
    @Override
    public String getEncodedKey(String alias, byte[] publicKeyHash) {
        // Later certificates override earlier ones, so the last match wins. A public key hash
        // match also overrides an alias match. When nothing matches, the result is null.
        CertificateEntry match = null;

        for (int i = 0; i < certificates.size(); i++) {
            CertificateEntry cert = (CertificateEntry) certificates.get(i);

            // check if this is the required alias
            if (alias.equals("*")) {
                match = cert;
            } else if ((CryptoUtils.normalize(getSubject(cert.certificate)).indexOf(CryptoUtils.normalize(alias)) > -1)) {
                match = cert;
            }

            // check if this certificate matches the required public key
            if (ByteUtils.matches(publicKeyHash, encodeCertificate(cert.certificate))) {
                match = cert;
            }
        }

        return match == null ? null : toPemString(match.certificate);
    }

    /**
     * Decrypts with the store password. If that fails or yields no valid DER and the password is
     * empty, the other empty form is retried, and the field is restored in finally even when the
     * retry throws.
     */
    private byte[] decryptContent(byte[] data, String algOid, Asn1Element parameters) {
        byte[] decryptedContent = null;
        try {
            decryptedContent = decryptPbe(data, algOid, parameters);
        } catch (DropboxException ex) {
            // with an empty password the other empty form is tried below; no valid DER fails later
            if (!storePassword.equals("") && !storePassword.equals("\0")) {
                throw ex;
            }
        }

        // an empty password may be given either as an empty string or as a
        // single null character, so the other form is tried as well
        if ((storePassword.equals("") || storePassword.equals("\0")) && !DerStream.isValid(decryptedContent)) {
            String oldPassword = storePassword;
            try {
                storePassword = storePassword.equals("") ? "\0" : "";
                byte[] tempContent = decryptPbe(data, algOid, parameters);
                if (DerStream.isValid(tempContent)) {
                    decryptedContent = tempContent;
                }
            } catch (Exception ex) {
                // ignore, if this fails then it's probably that the decryption fails because of a wrong password
            } finally {
                storePassword = oldPassword;
            }
        }

        return decryptedContent;
    }

    private byte[] decryptPbe(byte[] data, String algOid, Asn1Element parameters) {


        if (algOid.equals(
                "1.2.840.113549.1.5.13")) {
            // advanced password-based encryption (PBES2)
            DerStream pbes2 = new DerStream(parameters.value);
            // The PBES2 parameters are SEQUENCE { keyDerivationFunc, encryptionScheme }; element 1
            // of the KDF holds the PBKDF2 salt, iteration count and PRF.
            DerStream kdf = pbes2.element(0);
            DerStream kdfParameters = kdf.element(1);
            byte[] salt = kdfParameters.getOctets();
            int iterationCount = kdfParameters.getInt();
            String hashAlgId = kdfParameters.nextElement().getOid(); // "1.2.840.113549.2.9", hmac with sha-256 hashing algorithm
            DerStream encryptionScheme = pbes2.element(1);
            String encryptionAlgId = encryptionScheme.getOid();
            byte[] iv = encryptionScheme.getOctets(); // initialisation vector used by encryption algorithm

            // only HMAC with SHA-256 is supported as the hash algorithm
            String hashAlg;
            if (hashAlgId.equals(
                    "1.2.840.113549.2.9")) {
                hashAlg = "hmacsha256";
            } else
                throw new DropboxException(271,
                        "Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + hashAlgId);

            // finally, set the encryption algorithm (PBES2)
            boolean isFips = false;
            String encrAlgName;
            if (encryptionAlgId.equals(
                    "2.16.840.1.101.3.4.1.42")) {
                encrAlgName = "AES-256-CBC";
            } else if (encryptionAlgId.equals(
                    "2.16.840.1.101.3.4.1.2")) {
                encrAlgName = "AES-128-CBC";
            } else if (encryptionAlgId.equals("1.2.840.113549.3.7")) {
                encrAlgName = "DES-EDE3-CBC";
            } else
                throw new DropboxException(271,
                        "Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid=" + encryptionAlgId);

            // decrypt the key:
            return CryptoUtils.decryptPbes2(data, storePassword, encrAlgName, salt, isFips,
                    hashAlg, iterationCount, iv);

        } else { // legacy PKCS#12 password-based encryption
            // keySize is in bits and is passed to the derivation as bytes, for example 192 / 8 =
            // 24 bytes for 3DES. An unknown OID leaves it at 0 and falls through to NO_DATA.
            int keySize = 0;
            if (algOid.equals("1.2.840.113549.1.12.1.1")) {
                keySize = 128;
            } else if (algOid.equals("1.2.840.113549.1.12.1.2")) {
                keySize = 40;
            } else if (algOid.equals("1.2.840.113549.1.12.1.3")) {
                keySize = 192;
            } else if (algOid.equals("1.2.840.113549.1.12.1.4")) {
                keySize = 128;
            } else if (algOid.equals("1.2.840.113549.1.12.1.5")) {
                keySize = 128;
            } else if (algOid.equals("1.2.840.113549.1.12.1.6")) {
                keySize = 40;
            }

            {
                // The parameters are re-encoded and parsed as SEQUENCE { salt OCTET STRING,
                // iterations INTEGER }.
                byte[] content = parameters.getEncoded();
                EncryptedPrivateKeyInfo pbeParameters = new EncryptedPrivateKeyInfo();
                pbeParameters.decode(content);

                Pkcs12KeyDerivation derivation = new Pkcs12KeyDerivation();
                derivation.setSalt(pbeParameters.salt.value);
                derivation.setDigest("SHA1");
                derivation.setPassword(storePassword);

                try {
                    byte[] key = derivation.deriveKey(pbeParameters.iterations.intValue, keySize / 8);
                    // Both 3DES and RC2 use an 8-byte block, so the IV length is fixed at 8
                    // regardless of the algorithm.
                    byte[] iv = derivation.deriveIv(pbeParameters.iterations.intValue, 8);

                    boolean isFips = fipsMode;
                    byte[] result = null;
                    if (algOid.equals(
                            "1.2.840.113549.1.12.1.1") || algOid.equals(
                            "1.2.840.113549.1.12.1.2")) {
                        // RC4
                        if (isFips) {
                            throw new ComplianceException("Error decrypting. RC4 is not supported in FIPS compliance mode.");
                        }
                        result = Rc4Cipher.decrypt(data, key);
                    } else if (algOid.equals("1.2.840.113549.1.12.1.3") || algOid.equals(
                            "1.2.840.113549.1.12.1.4")) {
                        // TripleDES
                        BlockCipher cipher = CipherFactory.create("3des");
                        CipherFactory.setDirection(cipher, 2); // decrypt
                        CipherFactory.setMode(cipher, 1); // CBC
                        result = cipher.init(key, iv).doFinal(data, 0, data.length);

                    } else if (algOid.equals("1.2.840.113549.1.12.1.5") || algOid.equals(
                            "1.2.840.113549.1.12.1.6")) {
                        // RC2
                        BlockCipher cipher = CipherFactory.create("rc2");
                        CipherFactory.setDirection(cipher, 2); // decrypt
                        CipherFactory.setMode(cipher, 1); // CBC
                        // RC2 effective key bits must match the key size, for example 40 for the
                        // 40-bit variant, or decryption produces garbage.
                        CipherFactory.setEffectiveKeyBits(cipher, keySize);
                        result = cipher.init(key, iv).doFinal(data, 0, data.length);

                    } else {
                        result = Constants.NO_DATA;
                    }
                    return result;
                } catch (Exception ex) {
                    // Any cipher failure is reported as a wrong password, because bad padding
                    // after decryption is the usual symptom of one.
                    throw new DropboxException(ex, 271,
                            "Cannot open certificate store: The specified password is not correct.");
                }
            }
        }

    }

    @Override
    public void removeKey(String alias) {
        throw new DropboxException(702, "Not implemented.");
    }

    /**
     * Matches the alias against the local key id, not the friendly name. Entries without a local
     * key id hold "", so an empty alias can match them.
     */
    private ParseState findEntry(String alias) {
        for (int i = 0; i < entries.size(); i++) {
            ParseState item = (ParseState) entries.get(i);
            if (item.localKeyId.equals(alias)) {
                return item;
            }
        }

        //in lenient mode, return the first available entry, regardless of alias
        if (lenient && entries.size() > 0) {
            return (ParseState) entries.get(0);
        }

        return null;
    }

    /**
     * retrieve a PrivateKey as a string in base64 PEM format.
     * 
     * @param alias
     *            The required private key alias
     * @return The private key in base64 encoded PEM format
     */
    @Override
    public String getPrivateKeyPem(String alias) {
        ParseState entry = findEntry(alias);
        if (entry == null)
            throw new DropboxException(289,
                    "Unable to parse private key");

        try {

            // decryptKeyBag also sets keyAlgorithmOid, which the check below depends on;
            // unsupported algorithms yield "" rather than an error.
            byte[] content = decryptKeyBag(entry);

            if (keyAlgorithmOid.equals(
                    "1.2.840.113549.1.1.1") ||
                    keyAlgorithmOid.equals("1.2.840.10040.4.1") ||
                    keyAlgorithmOid.equals("1.2.840.10045.2.1") ||
                    keyAlgorithmOid.equals("1.3.101.112") ||
                    keyAlgorithmOid.equals("1.3.101.113")

            ) {
                return ByteUtils.toText(ByteUtils.toPem(content, "PRIVATE KEY"));
            }
            return "";
        } catch (Exception ex) {
            // do not forward exception
        }
        throw new DropboxException(289,
                "Unable to parse private key");
    }

    private byte[] decryptKeyBag(ParseState entry) {
        ShroudedKeyBag keyBag = entry.keyBag;
        byte[] content = entry.keyInfo == null ? null : entry.keyInfo.getEncoded();
        // read private key
        if (keyBag != null) {
            String algOid = keyBag.encryptionAlgorithm.algorithm.id;
            Asn1Element parameters = keyBag.encryptionAlgorithm.parameters;
            content = decryptContent(keyBag.encryptedData.value, algOid, parameters);
        }

        PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo();
        privateKeyInfo.decode(content);

        keyAlgorithmOid = privateKeyInfo.privateKeyAlgorithm.algorithm.id;
        // The PKCS#8 structure is rebuilt with version 0 and without attributes. RSA gets a fresh
        // AlgorithmIdentifier without parameters, while DSA and EC keep the original one because
        // it holds their domain parameters.
        if (keyAlgorithmOid.equals(
                "1.2.840.113549.1.1.1")) {
            byte[] key = ByteUtils.copy(privateKeyInfo.privateKey.value);
            PrivateKeyInfo pkInfo = new PrivateKeyInfo();
            pkInfo.version.intValue = 0;
            pkInfo.privateKeyAlgorithm.algorithm.id = keyAlgorithmOid;
            pkInfo.privateKey.value = key;
            return ByteUtils
                    .copy(pkInfo.getEncoded());

        } else if (keyAlgorithmOid.equals(
                "1.2.840.10040.4.1")) {
            // key algorithm is DSA
            byte[] key = ByteUtils.copy(privateKeyInfo.privateKey.value);
            PrivateKeyInfo pkInfo = new PrivateKeyInfo();
            pkInfo.version.intValue = 0;
            pkInfo.privateKeyAlgorithm = privateKeyInfo.privateKeyAlgorithm;
            pkInfo.privateKey.value = key;
            return ByteUtils
                    .copy(pkInfo.getEncoded());

        } else if (keyAlgorithmOid.equals(
                "1.2.840.10045.2.1")) {
            // key algorithm is ECDSA
            byte[] key = ByteUtils.copy(privateKeyInfo.privateKey.value);
            PrivateKeyInfo pkInfo = new PrivateKeyInfo();
            pkInfo.version.intValue = 0;
            pkInfo.privateKeyAlgorithm = privateKeyInfo.privateKeyAlgorithm;
            pkInfo.privateKey.value = key;
            return ByteUtils
                    .copy(pkInfo.getEncoded());

        } else if (keyAlgorithmOid.equals(
                "1.3.101.112") // Ed25519
                || keyAlgorithmOid.equals(
                "1.3.101.113") // Ed448
        ) {
            // Instead of PKCS#8 ::= SEQUENCE {v, AlgorithmIdentifier, OCTET STRING, attributes OPTIONAL, publicKey OPTIONAL}
            // RFC 8410 specifies v2 so the private key is formatted as follows:
            // PKCS#8 ::= SEQUENCE {v, AlgorithmIdentifier, OCTET STRING, attributes OPTIONAL, [1] publicKey OPTIONAL}
            byte[] key = ByteUtils.copy(privateKeyInfo.privateKey.value);
            PrivateKeyInfo pkInfo = new PrivateKeyInfo();
            pkInfo.version.intValue = 1; //v2
            pkInfo.privateKeyAlgorithm = privateKeyInfo.privateKeyAlgorithm;
            pkInfo.privateKey.value = key;

            // no attributes (the [0] tag is omitted completely)

            // if the public key is not available, derive it from the private key
            if (privateKeyInfo.publicKey == null
                    || privateKeyInfo.publicKey.length == 0) {
                EdDsaKeyPair keyPair = new EdDsaKeyPair();
                keyPair.setAlgorithm(privateKeyInfo.privateKeyAlgorithm.algorithm.id);
                // The private key octets are themselves a DER OCTET STRING wrapping the raw seed,
                // so they are unwrapped once here.
                keyPair.privateKey = new DerStream(key).getOctets();
                keyPair.derivePublicKey();

                // encode the public key with the context-specific tag [1]
                DerStream bitString = new DerStream();
                bitString.writeTagged(keyPair.publicKey, 129);
                privateKeyInfo.publicKey = bitString.toByteArray();

            }
            pkInfo.publicKey = privateKeyInfo.publicKey;
            return ByteUtils.copy(pkInfo.getEncoded());
        } else {
            return null;
        }
    }

    @Override
    public boolean containsAlias(String alias) {
        return (findEntry(alias) != null);
    }

    /**
     * Retrieve the friendly name for the key with the specified alias.
     *
     * @param alias The required private key alias
     * @return The friendly name, or "" if no key has been found
     */
    @Override
    public String getFriendlyName(String alias) {
        ParseState entry = findEntry(alias);
        if (entry == null) {
            return "";
        }
        return entry.friendlyName;
    }

    /**
     * Returns the type of the first key: 1 for RSA, 2 for DSA, 3 for ECDSA,
     * 4 for EdDSA, or -1 if no key has been found.
     */
    @Override
    public int getKeyType() {
        // Only the first entry is inspected: a shrouded bag is decrypted, an unencrypted keyInfo
        // entry is read as it is.
        if (entries.size() > 0) {
            ParseState entry = (ParseState) entries.get(0);
            ShroudedKeyBag keyBag = entry.keyBag;
            byte[] content = entry.keyInfo == null ? null : entry.keyInfo.getEncoded();
            // read private key
            if (keyBag != null) {
                String algOid = keyBag.encryptionAlgorithm.algorithm.id;
                Asn1Element parameters = keyBag.encryptionAlgorithm.parameters;
                content = decryptContent(keyBag.encryptedData.value, algOid, parameters);
            }

            PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo();
            privateKeyInfo.decode(content);

            keyAlgorithmOid = privateKeyInfo.privateKeyAlgorithm.algorithm.id;
            if (keyAlgorithmOid.equals(
                    "1.2.840.113549.1.1.1")) {
                return 1;
            } else if (keyAlgorithmOid.equals(
                    "1.2.840.10040.4.1")) {
                return 2;
            } else if (keyAlgorithmOid.equals(
                    "1.2.840.10045.2.1")) {
                return 3;
            } else if (keyAlgorithmOid.equals(
                    "1.3.101.112") // Ed25519
                    || keyAlgorithmOid.equals(
                    "1.3.101.113") // Ed448
            ) {
                return 4;
            }
        }
        return -1;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        ParseState entry = findEntry(alias);
        if (entry == null) {
            throw new DropboxException(289,
                    "Unable to parse private key");
        }
        try {

            byte[] content = null;
            PrivateKeyInfo privateKeyInfo = null;

            if (entry.keyBag != null) {
                String algOid = entry.keyBag.encryptionAlgorithm.algorithm.id;
                Asn1Element parameters = entry.keyBag.encryptionAlgorithm.parameters;
                content = decryptContent(entry.keyBag.encryptedData.value, algOid, parameters);
            } else if (entry.keyInfo != null) {
                // Unencrypted key bags are already decoded; the EC and EdDSA branches below import
                // their encoding as content.
                privateKeyInfo = entry.keyInfo;
                content = entry.keyInfo.getEncoded();
            }

            if (privateKeyInfo==null) {
                privateKeyInfo = new PrivateKeyInfo();
                privateKeyInfo.decode(content);
            }
            /*
             * PrivateKeyInfo ::= SEQUENCE {
			 *  version Version,
			 *  privateKeyAlgorithm AlgorithmIdentifier,
			 *  privateKey PrivateKey
			 *  }
			 * Version ::= INTEGER
			 * AlgorithmIdentifier ::= SEQUENCE {
			 *  algorithm OBJECT IDENTIFIER,
			 *  parameters ANY DEFINED BY algorithm OPTIONAL
			 * }
			 * PrivateKey ::= OCTET STRING
			 * RSAPrivateKey ::= SEQUENCE {
			 *  version Version,
			 *  modulus INTEGER, --n
			 *  publicExponent INTEGER, --e
			 *  privateExponent INTEGER, --d
			 *  prime1 INTEGER, --p
			 *  prime2 INTEGER, --q
			 *  exponent1 INTEGER, --d mod (p-1)
			 *  exponent2 INTEGER, --d mod (q-1)
			 *  coefficient INTEGER, --(inverse of q) mod p
			 *  otherPrimeInfos OtherPrimeInfos OPTIONAL
			 * }
			 */

            keyAlgorithmOid = privateKeyInfo.privateKeyAlgorithm.algorithm.id;
            if (keyAlgorithmOid.equals(
                    "1.2.840.113549.1.1.1")) {

                RsaPrivateKeyStructure rsaKey = new RsaPrivateKeyStructure();
                rsaKey.decode(privateKeyInfo.privateKey.value);

                // Signum 1 makes each big-endian magnitude non-negative even when its top bit is
                // set.
                BigInteger modulus = new BigInteger(1, rsaKey.modulus.value);
                BigInteger pubExp = new BigInteger(1, rsaKey.publicExponent.value);
                BigInteger privateExp = new BigInteger(1, rsaKey.privateExponent.value);
                BigInteger prime1 = new BigInteger(1, rsaKey.prime1.value);
                BigInteger prime2 = new BigInteger(1, rsaKey.prime2.value);
                BigInteger exp1 = new BigInteger(1, rsaKey.exponent1.value);
                BigInteger exp2 = new BigInteger(1, rsaKey.exponent2.value);
                BigInteger crtCoef = new BigInteger(1, rsaKey.coefficient.value);

                RSAPrivateCrtKeySpec keySpec =
                        new RSAPrivateCrtKeySpec(modulus, pubExp, privateExp, prime1,
                                prime2,
                                exp1, exp2,
                                crtCoef);


                return CryptoUtils.getKeyFactory("RSA").generatePrivate(keySpec);
            } else if (keyAlgorithmOid.equals(
                    "1.2.840.10040.4.1")) {

                // key algorithm is DSA
                DsaParameters algorithmParameters = new DsaParameters();
                algorithmParameters.decode(privateKeyInfo.privateKeyAlgorithm.parameters.getEncoded());

                DsaPrivateKey privateKey = new DsaPrivateKey();
                privateKey.decode(privateKeyInfo.privateKey.value);

                BigInteger x = new BigInteger(1, privateKey.value);
                BigInteger p = new BigInteger(1, algorithmParameters.p.value);
                BigInteger q = new BigInteger(1, algorithmParameters.q.value);
                BigInteger g = new BigInteger(1, algorithmParameters.g.value);

                DSAPrivateKeySpec keySpec =
                        new DSAPrivateKeySpec(x, p, q, g);

                return CryptoUtils.getKeyFactory("DSA").generatePrivate(keySpec);

            } else if (keyAlgorithmOid.equals(
                    "1.2.840.10045.2.1")) {
                KeyMaterial material = new KeyMaterial();
                CryptoUtils.importPrivateKey(material, 3, content);
                return CryptoUtils.buildKeyPair(material, keyConfig).getPrivate();

            } else if (keyAlgorithmOid.equals(
                    "1.3.101.112") // Ed25519
                    || keyAlgorithmOid.equals(
                    "1.3.101.113") // Ed448
            ) {
                KeyMaterial material = new KeyMaterial();
                CryptoUtils.importPrivateKey(material, 4, content);
                return CryptoUtils.buildKeyPair(material, keyConfig).getPrivate();
            }
            return null;

        } catch (Exception ex) {
            // do not forward exception
        }
        throw new DropboxException(289,
                "Unable to parse private key");
    }

    @Override
    public void storeTo(CertificateWriter s)
            throws Exception {
        for (int i = 0; i < certificates.size(); i++) {
            CertificateData cert = ((CertificateEntry) certificates.get(i)).certificate;
            byte[] b = ByteUtils.toPem(encodeCertificate(cert),
                    "CERTIFICATE");
            s.addCertificate(b, getSubject(cert), getIssuer(cert), getSerialNumber(cert),
                    containsAlias(((CertificateEntry) certificates.get(i)).localKeyId));
        }
    }

    @Override
    public PublicKey getPublicKey(String alias, byte[] publicKeyHash) {
        CertificateEntry match = null;

        CryptoUtils.prepareCertificates(certificates);

        for (int i = 0; i < certificates.size(); i++) {
            CertificateEntry cert = (CertificateEntry) certificates.get(i);

            // check if this is the required alias
            if (alias.equals("*")) {
                match = cert;
            } else if ((getSubject(cert.certificate).indexOf(alias) > -1)) {
                match = cert;
            }

            // check if this certificate matches the required public key
            if (ByteUtils.matches(publicKeyHash, encodeCertificate(cert.certificate))) {
                match = cert;
            }
        }

        if (match == null) {
            return null;
        }

        return extractPublicKey(match.certificate);
    }

    /**
     * Saves the current keystore. When the store was loaded from a file, the
     * result is written to that file; otherwise it replaces the store data.
     */
    @Override
    public void saveKeyStore(String password, int keyEncryptionAlg, int macAlgorithm, int padding,
                                EncryptionSettings encAlg, ProtectionSettings encryptionPassword, Vector certStoreTypeOids,
                                String friendlyName, int isFipsCompliant, String encryptionIterations,
                                String keyEncryptionIterations) {
        try {
            byte[] result = CryptoUtils.createPkcs12(this, password, keyEncryptionAlg, storePassword, macAlgorithm, padding, encAlg,
                    encryptionPassword, certStoreTypeOids, isFipsCompliant, encryptionIterations, keyEncryptionIterations);

            // Format 2 writes to the file whose path is stored in storeData; other formats replace
            // storeData with the new PKCS#12 bytes.
            if (format == 2) {
                try (FileOutputStream fos = new FileOutputStream(ByteUtils.pathOf(storeData))) {
                    fos.write(result);
                }
            } else {
                storeData = ByteUtils.copy(result);
            }
        } catch (Exception ex) {
            throw new DropboxException(291,
                    DropboxException.describe(ex));
        }
    }

}
