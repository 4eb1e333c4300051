package RalneMex;

import java.util.Vector;

class Pkcs12Store {

    public Vector certificates;

    public Vector localKeyIds;

    public Vector friendlyNames;

    public Vector privateKeys;

    public Vector privateKeyIds;

    public Vector privateKeyFriendlyNames;

    public byte[] rawData;

    public CertificateInfo mainCertificate;

    public KeyContainer keyHolder;

    private String password;

    private String keyAlgorithmOid;

    public Pkcs12Store() {
        this.certificates = new Vector();
        this.localKeyIds = new Vector();
        this.friendlyNames = new Vector();
        this.privateKeys = new Vector();
        this.privateKeyIds = new Vector();
        this.privateKeyFriendlyNames = new Vector();
        this.rawData = Constants.EMPTY_BYTES;
        this.mainCertificate = null;
        this.keyHolder = null;
        this.password = "";
        this.keyAlgorithmOid = "";
    }

    public void load(byte[] pkcs12, String password) throws DropboxException {
        if ((pkcs12 == null) || (pkcs12.length == 0)) {
            return;
        }
        if (!Utils.isBinary(pkcs12)) {
            pkcs12 = Utils.decode(1, pkcs12);
        }

        this.password = password;

        PfxData keyStore = new PfxData();
        keyStore.parse(pkcs12);

        AuthenticatedSafe contents = new AuthenticatedSafe();
        if (keyStore.authSafe.content.value instanceof DataContent) {
            contents.parse(((DataContent) keyStore.authSafe.content.value).bytes);
        }

        for (int i = 0; i < contents.size(); i++) {
            ContentInfo contentInfo = (ContentInfo) contents.get(i);
            if (contentInfo.content.value instanceof DataContent) {
                parseSafeContents(((DataContent) contentInfo.content.value).bytes);
            } else if (contentInfo.content.value instanceof EncryptedDataContent) {
                EncryptedDataContent encryptedData = (EncryptedDataContent) contentInfo.content.value;
                String algorithmOid = encryptedData.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.id;
                Asn1Element parameters = encryptedData.encryptedContentInfo.contentEncryptionAlgorithm.parameters;
                byte[] privateKeys = decrypt(encryptedData.encryptedContentInfo.encryptedContent.bytes, algorithmOid, parameters);
                parseSafeContents(privateKeys);
            }
        }

        this.rawData = pkcs12;
        this.mainCertificate = certificates.size() == 0 ? null : new CertificateInfo((CertificateData) certificates.get(0));
        if (mainCertificate == null) {
            throw new DropboxException("error");
        }
        for (int i = 0; i < localKeyIds.size(); i++) {
            if (!Utils.isNullOrEmpty(getPrivateKeyFor((String) localKeyIds.get(i)))) {
                this.keyHolder = new KeyContainer();
                CryptoUtil.importPrivateKey(keyHolder, getPrivateKeyFor((String) localKeyIds.get(i)));
                break;
            }
        }
    }

    public void ensureKey() {
        if ((keyHolder == null) && (privateKeys.size() > 0)) {
            this.keyHolder = new KeyContainer();
            CryptoUtil.importPrivateKey(keyHolder, (String) privateKeys.get(0));
        }
    }

    private void parseSafeContents(byte[] contentBytes) {
        SafeContents contentMessage = new SafeContents();
        contentMessage.parse(contentBytes);

        for (int i = 0; i < contentMessage.size(); i++) {
            SafeBag bagNode = (SafeBag) contentMessage.get(i);

            if (bagNode.bagValue.value instanceof CertBag) {
                CertBag certificate = (CertBag) bagNode.bagValue.value;
                if (certificate.certType.id.equals("1.2.840.113549.1.9.22.1")) {
                    CertificateData cert = new CertificateData();
                    cert.parse(((OctetValue) certificate.certValue.value).bytes);

                    localKeyIds.add(getAttribute(bagNode.bagAttributes.items, "1.2.840.113549.1.9.21"));
                    friendlyNames.add(getAttribute(bagNode.bagAttributes.items, "1.2.840.113549.1.9.20"));
                    certificates.add(cert);
                }
            } else if (bagNode.bagValue.value instanceof ShroudedKeyBag) {
                privateKeyIds.add(getAttribute(bagNode.bagAttributes.items, "1.2.840.113549.1.9.21"));
                privateKeyFriendlyNames.add(getAttribute(bagNode.bagAttributes.items, "1.2.840.113549.1.9.20"));
                privateKeys.add(Utils.normalizeText(Utils.toPem(extractPrivateKey((ShroudedKeyBag) bagNode.bagValue.value), "PRIVATE KEY")));
            }
        }
    }

    private String getAttribute(Vector attributes, String oid) {
        for (int i = 0; i < attributes.size(); i++) {
            BagAttribute attribute = (BagAttribute) attributes.get(i);
            if (attribute.attributeType.id.equals(oid)) {
                Asn1Element element = attribute.attributeValues.get(0);
                byte[] bytes = element.bytes;
                if (oid.equals("1.2.840.113549.1.9.21") && (element.tag == 4)) {
                    return "" + Utils.toHex(bytes, 0, bytes.length);
                }
                if (oid.equals("1.2.840.113549.1.9.20") && (element.tag == 30)) {
                    String value = Utils.decodeString(bytes, "UTF-16BE");
                    while ((value.length() > 0) && (value.charAt(value.length() - 1) == 0)) {
                        value = value.substring(0, value.length() - 1);
                    }
                    return value;
                }
            }
        }
        return "";
    }

    private byte[] decrypt(byte[] keyBytes, String algorithmOid, Asn1Element parameters) {
        byte[] decrypted = decryptWithPassword(keyBytes, algorithmOid, parameters);

        // An empty password may have been stored either as "" or as "\0"; try the other form as well
        if (((password.equals("")) || (password.equals("\u0000"))) && (!Asn1Node.isValid(decrypted))) {
            String originalPassword = password;

            try {
                password = password.equals("") ? "\u0000" : "";

                byte[] alternateDecrypted = decryptWithPassword(keyBytes, algorithmOid, parameters);
                if (Asn1Node.isValid(alternateDecrypted)) {
                    decrypted = alternateDecrypted;
                }
            } catch (Exception e) {
                // Ignore — return original decryption result
            } finally {
                password = originalPassword;
            }
        }

        return decrypted;
    }

    private byte[] decryptWithPassword(byte[] keyBytes, String algorithmOid, Asn1Element parameters) {
        if (algorithmOid.equals("1.2.840.113549.1.5.13")) {
            Asn1Node params = new Asn1Node(parameters.bytes);

            Asn1Node keyDerivation = params.getChild(0);
            Asn1Node pbkdf2 = keyDerivation.getChild(1);

            byte[] salt = pbkdf2.getBytes();
            int iterations = pbkdf2.getInt();

            Asn1Node keyDerivationFunction = keyDerivation.getChild(1);
            String kdfOid = keyDerivationFunction.getLast().getOid();

            Asn1Node algorithmIdentifier = params.getChild(1);

            String encOid = algorithmIdentifier.getOid();
            String encAlg;
            String hashAlgorithm;
            byte[] initializationVector = algorithmIdentifier.getBytes();

            if (kdfOid.equals("1.2.840.113549.2.9")) {
                hashAlgorithm = "hmacsha256";

                if (encOid.equals("2.16.840.1.101.3.4.1.42")) {
                    encAlg = "AES-256-CBC";
                } else if (encOid.equals("2.16.840.1.101.3.4.1.2")) {
                    encAlg = "AES-128-CBC";
                } else if (encOid.equals("1.2.840.113549.3.7")) {
                    encAlg = "DES-EDE3-CBC";
                } else {
                    throw new DropboxException(
                            271,
                            "Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid="
                                    + encOid);
                }
            } else {
                throw new DropboxException(
                        271,
                        "Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + kdfOid);
            }

            return CryptoUtil.decryptPbes2(keyBytes, password, encAlg, salt, false, hashAlgorithm, iterations, initializationVector);
        } else {
            int keyBits = 0;

            if (algorithmOid.equals("1.2.840.113549.1.12.1.1")) {
                keyBits = 128;
            } else if (algorithmOid.equals("1.2.840.113549.1.12.1.2")) {
                keyBits = 40;
            } else if (algorithmOid.equals("1.2.840.113549.1.12.1.3")) {
                keyBits = 192;
            } else if (algorithmOid.equals("1.2.840.113549.1.12.1.4")) {
                keyBits = 128;
            } else if (algorithmOid.equals("1.2.840.113549.1.12.1.5")) {
                keyBits = 128;
            } else if (algorithmOid.equals("1.2.840.113549.1.12.1.6")) {
                keyBits = 40;
            }

            byte[] parameterData = parameters.encode();
            PbeParameters pbeParameters = new PbeParameters();
            pbeParameters.parse(parameterData);

            KeyDeriver kdf = new KeyDeriver();

            kdf.setSalt(pbeParameters.salt.bytes);
            kdf.setHashAlgorithm("SHA1");
            kdf.setPassword(password);

            try {
                byte[] key = kdf.deriveKey(pbeParameters.iterations.value, keyBits / 8);
                byte[] iv = kdf.deriveIv(pbeParameters.iterations.value, 8);
                BlockCipher cipherAlgorithm = null;

                if (algorithmOid.equals("1.2.840.113549.1.12.1.1")) {
                    return Rc4.decrypt(keyBytes, key);
                }

                if (algorithmOid.equals("1.2.840.113549.1.12.1.2")) {
                    return Rc4.decrypt(keyBytes, key);
                }

                if (algorithmOid.equals("1.2.840.113549.1.12.1.3")) {
                    cipherAlgorithm = CipherFactory.create("3des");
                    CipherFactory.setMode(cipherAlgorithm, 2);
                    CipherFactory.setPadding(cipherAlgorithm, 1);
                    return cipherAlgorithm.init(key, iv).process(keyBytes, 0, keyBytes.length);
                }

                if (algorithmOid.equals("1.2.840.113549.1.12.1.4")) {
                    cipherAlgorithm = CipherFactory.create("3des");
                    CipherFactory.setMode(cipherAlgorithm, 2);
                    CipherFactory.setPadding(cipherAlgorithm, 1);
                    return cipherAlgorithm.init(key, iv).process(keyBytes, 0, keyBytes.length);
                }

                if (algorithmOid.equals("1.2.840.113549.1.12.1.5")) {
                    cipherAlgorithm = CipherFactory.create("rc2");
                    CipherFactory.setMode(cipherAlgorithm, 2);
                    CipherFactory.setPadding(cipherAlgorithm, 1);
                    CipherFactory.setKeyBits(cipherAlgorithm, keyBits);
                    return cipherAlgorithm.init(key, iv).process(keyBytes, 0, keyBytes.length);
                }

                if (algorithmOid.equals("1.2.840.113549.1.12.1.6")) {
                    cipherAlgorithm = CipherFactory.create("rc2");
                    CipherFactory.setMode(cipherAlgorithm, 2);
                    CipherFactory.setPadding(cipherAlgorithm, 1);
                    CipherFactory.setKeyBits(cipherAlgorithm, keyBits);
                    return cipherAlgorithm.init(key, iv).process(keyBytes, 0, keyBytes.length);
                }

                return Constants.EMPTY_BYTES;
            } catch (Exception e) {
                throw new DropboxException(e,
                        271,
                        "Cannot open certificate store: The specified password is not correct.");
            }
        }
    }

    public String getPrivateKeyFor(String keyId) {
        for (int i = 0; i < privateKeyIds.size(); i++) {
            if (((String) privateKeyIds.get(i)).equals(keyId)) {
                return (String) privateKeys.get(i);
            }
        }
        return "";
    }

    private byte[] extractPrivateKey(ShroudedKeyBag privateKey) {
        byte[] decrypted = null;

        if (privateKey != null) {
            String algorithmOid = privateKey.encryptionAlgorithm.algorithm.id;
            Asn1Element alg = privateKey.encryptionAlgorithm.parameters;
            decrypted = decrypt(privateKey.encryptedKey.bytes, algorithmOid, alg);
        }

        Pkcs8KeyInfo keyInfo = new Pkcs8KeyInfo();

        try {
            keyInfo.parse(decrypted);
        } catch (Exception e) {
            throw new DropboxException(500, "Private key could not be parsed.");
        }

        keyAlgorithmOid = keyInfo.privateKeyAlgorithm.algorithm.id;

        if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
            byte[] raw = Utils.copy(keyInfo.privateKey.bytes);
            Pkcs8KeyInfo out = new Pkcs8KeyInfo();
            out.version.value = 0;
            out.privateKeyAlgorithm.algorithm.id = keyAlgorithmOid;
            out.privateKey.bytes = raw;
            raw = out.encode();
            return Utils.copy(raw);
        }

        if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
            byte[] raw = Utils.copy(keyInfo.privateKey.bytes);
            Pkcs8KeyInfo out = new Pkcs8KeyInfo();
            out.version.value = 0;
            out.privateKeyAlgorithm = keyInfo.privateKeyAlgorithm;
            out.privateKey.bytes = raw;
            raw = out.encode();
            return Utils.copy(raw);
        }

        if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
            byte[] raw = Utils.copy(keyInfo.privateKey.bytes);
            Pkcs8KeyInfo out = new Pkcs8KeyInfo();
            out.version.value = 0;
            out.privateKeyAlgorithm = keyInfo.privateKeyAlgorithm;
            out.privateKey.bytes = raw;
            raw = out.encode();
            return Utils.copy(raw);
        }

        if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113")) {
            byte[] raw = Utils.copy(keyInfo.privateKey.bytes);
            Pkcs8KeyInfo out = new Pkcs8KeyInfo();
            out.version.value = 1;
            out.privateKeyAlgorithm = keyInfo.privateKeyAlgorithm;
            out.privateKey.bytes = raw;
            if ((keyInfo.publicKey != null) && (keyInfo.publicKey.length != 0)) {
                out.publicKey = keyInfo.publicKey;
            } else {
                // No public key stored with the key: derive it from the private key
                EdKeyGenerator kpg = new EdKeyGenerator();
                kpg.setAlgorithm(keyInfo.privateKeyAlgorithm.algorithm.id);
                kpg.privateKey = new Asn1Node(raw).getBytes();
                kpg.computePublicKey();
                Asn1Node datagram = new Asn1Node();
                datagram.add(kpg.publicKey, 129);
                keyInfo.publicKey = datagram.toByteArray();
                out.publicKey = keyInfo.publicKey;
            }
            raw = out.encode();
            return Utils.copy(raw);
        }

        return null;
    }
}
