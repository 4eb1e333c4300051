package RalneMex;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HexFormat;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto work of the PKCS#12 store, done with the JDK: files, PBES2, keys and the writing of
 * a PKCS#12.
 */
class CryptoUtils {
    private static final String PBES2_OID = "1.2.840.113549.1.5.13";
    private static final String PBKDF2_OID = "1.2.840.113549.1.5.12";
    private static final String HMAC_SHA256_OID = "1.2.840.113549.2.9";
    private static final String LOCAL_KEY_ID_OID = "1.2.840.113549.1.9.21";
    private static final String FRIENDLY_NAME_OID = "1.2.840.113549.1.9.20";
    private static final String X509_CERT_OID = "1.2.840.113549.1.9.22.1";
    /**
     * Key bits of the PKCS#12 PBE algorithms 1 to 6 (OID 1.2.840.113549.1.12.1.n).
     */
    private static final int[] LEGACY_KEY_BITS = {128, 40, 192, 128, 128, 40};
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The file's bytes, or null when it cannot be read.
     */
    static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(Path.of(path));
        } catch (IOException | InvalidPathException ex) {
            return null;
        }
    }

    /**
     * The name in lower case without white space, for matching names loosely.
     */
    static String normalize(String name) {
        return name.replaceAll("\\s", "").toLowerCase();
    }

    /**
     * Decrypts PBES2 content.
     *
     * @param encAlgName "AES-256-CBC", "AES-128-CBC" or "DES-EDE3-CBC"
     * @param isFips FIPS mode, which allows all three
     * @param hashAlg the PBKDF2 PRF, such as "hmacsha256"
     */
    static byte[] decryptPbes2(byte[] data, String password, String encAlgName, byte[] salt, boolean isFips,
            String hashAlg, int iterations, byte[] iv) {
        boolean aes = encAlgName.startsWith("AES");
        int bits = aes ? Integer.parseInt(encAlgName.substring(4, 7)) : 192;
        try {
            return pbes2(Cipher.DECRYPT_MODE, data, password, aes ? "AES" : "DESede", bits, salt, hashAlg, iterations, iv);
        } catch (GeneralSecurityException ex) {
            throw new DropboxException(ex, 271, "Cannot open certificate store: The specified password is not correct.");
        }
    }

    private static byte[] pbes2(int mode, byte[] data, String password, String cipherName, int bits, byte[] salt,
            String hashAlg, int iterations, byte[] iv) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2With" + hashAlg)
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, bits)).getEncoded();
        Cipher cipher = Cipher.getInstance(cipherName + "/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, cipherName), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    static KeyFactory getKeyFactory(String algorithm) throws GeneralSecurityException {
        return KeyFactory.getInstance(algorithm);
    }

    /**
     * Puts a private key into the material.
     *
     * @param keyType 1 RSA, 2 DSA, 3 EC, 4 EdDSA
     * @param pkcs8 the key as PKCS#8 PrivateKeyInfo
     */
    static void importPrivateKey(KeyMaterial key, int keyType, byte[] pkcs8) {
        key.keyType = keyType;
        key.privateKey = ByteUtils.copy(pkcs8);
    }

    /**
     * Builds the JDK key of the material. The material holds no public key, so the pair's public
     * half is null. The store names no provider, so the JDK chooses.
     */
    static KeyPair buildKeyPair(KeyMaterial key, String provider) throws GeneralSecurityException {
        String algorithm = new String[] {"RSA", "DSA", "EC", "EdDSA"}[key.keyType - 1];
        return new KeyPair(null, getKeyFactory(algorithm).generatePrivate(new PKCS8EncodedKeySpec(key.privateKey)));
    }

    /**
     * Reads each entry's certificate with the JDK, so that one it cannot read fails here.
     */
    static void prepareCertificates(Vector certificates) {
        for (Object entry : certificates) {
            ((CertificateEntry) entry).certificate.toX509();
        }
    }

    /**
     * Writes the store's certificates, and the private keys the store holds for them, as a PKCS#12.
     * Algorithm ids, for the keys and for encAlg (the certificates): 0 none, 1 to 6 the PKCS#12 PBE
     * algorithm whose OID ends in the id (1 RC4-128, 2 RC4-40, 3 3DES, 4 two-key 3DES, 5 RC2-128,
     * 6 RC2-40), 7 and 8 PBES2 with PBKDF2 (HmacSHA256) and AES-128-CBC or AES-256-CBC. MAC ids: 0
     * none, 1 SHA-1, 2 SHA-256. Iteration counts are text; empty means 2048. The MAC uses the
     * certificates' count. The store reads its own keys, and the PKCS#12 form has no use for
     * storePassword, padding and certStoreTypeOids.
     *
     * @param encryptionPassword the password of the bags, when it differs from password
     * @param isFipsCompliant 1 refuses RC4
     */
    static byte[] createPkcs12(KeyStoreBase store, String password, int keyEncryptionAlg, String storePassword,
            int macAlgorithm, int padding, EncryptionSettings encAlg, ProtectionSettings encryptionPassword,
            Vector certStoreTypeOids, int isFipsCompliant, String encryptionIterations,
            String keyEncryptionIterations) throws Exception {
        String privacy = encryptionPassword == null || StringUtil.isNullOrEmpty(encryptionPassword.getPassword())
                ? password : encryptionPassword.getPassword();
        boolean fips = isFipsCompliant == 1;
        int certIterations = StringUtil.parseInt(encryptionIterations, 2048);
        int keyIterations = StringUtil.parseInt(keyEncryptionIterations, 2048);
        DerStream certBags = new DerStream();
        DerStream keyBags = new DerStream();
        for (Object o : store.certificates) {
            CertificateEntry entry = (CertificateEntry) o;
            certBags.write(DerStream.tlv(48, oid(Constants.CERT_BAG_OID), DerStream.tlv(0xa0, DerStream.tlv(48,
                    oid(X509_CERT_OID), DerStream.tlv(0xa0, DerStream.tlv(4, entry.certificate.getEncoded())))),
                    attributes(entry.localKeyId, entry.friendlyName)));
            if (entry.localKeyId.isEmpty() || !store.containsAlias(entry.localKeyId)) {
                continue;
            }
            byte[] key = store.getPrivateKey(entry.localKeyId).getEncoded();
            byte[] attributes = attributes(entry.localKeyId, store.getFriendlyName(entry.localKeyId));
            if (keyEncryptionAlg == 0) {
                keyBags.write(DerStream.tlv(48, oid(Constants.KEY_BAG_OID), DerStream.tlv(0xa0, key), attributes));
            } else {
                byte[][] enc = encrypt(key, keyEncryptionAlg, privacy, keyIterations, fips);
                keyBags.write(DerStream.tlv(48, oid(Constants.SHROUDED_KEY_BAG_OID),
                        DerStream.tlv(0xa0, DerStream.tlv(48, enc[0], DerStream.tlv(4, enc[1]))), attributes));
            }
        }
        certBags.wrap(48);
        keyBags.wrap(48);
        int certAlg = encAlg == null ? 0 : encAlg.getAlgorithm();
        byte[] certInfo;
        if (certAlg == 0) {
            certInfo = dataInfo(certBags.toByteArray());
        } else {
            byte[][] enc = encrypt(certBags.toByteArray(), certAlg, privacy, certIterations, fips);
            certInfo = DerStream.tlv(48, oid(Constants.ENCRYPTED_DATA_OID), DerStream.tlv(0xa0, DerStream.tlv(48,
                    integer(0), DerStream.tlv(48, oid(Constants.DATA_OID), enc[0], DerStream.tlv(0x80, enc[1])))));
        }
        byte[] authSafe = DerStream.tlv(48, certInfo, dataInfo(keyBags.toByteArray()));
        byte[] macData = Constants.NO_DATA;
        if (macAlgorithm != 0) {
            boolean sha1 = macAlgorithm == 1;
            byte[] salt = random(20);
            Pkcs12KeyDerivation kdf = new Pkcs12KeyDerivation();
            kdf.setSalt(salt);
            kdf.setDigest(sha1 ? "SHA1" : "SHA-256");
            kdf.setPassword(password);
            Mac mac = Mac.getInstance(sha1 ? "HmacSHA1" : "HmacSHA256");
            mac.init(new SecretKeySpec(kdf.deriveMacKey(certIterations, sha1 ? 20 : 32), mac.getAlgorithm()));
            byte[] digestAlg = DerStream.tlv(48, oid(sha1 ? "1.3.14.3.2.26" : "2.16.840.1.101.3.4.2.1"),
                    DerStream.tlv(5));
            macData = DerStream.tlv(48, DerStream.tlv(48, digestAlg, DerStream.tlv(4, mac.doFinal(authSafe))),
                    DerStream.tlv(4, salt), integer(certIterations));
        }
        return DerStream.tlv(48, integer(3), dataInfo(authSafe), macData);
    }

    /**
     * Encrypts with the PBE algorithm of the id.
     *
     * @return the encoded AlgorithmIdentifier and the encrypted bytes
     */
    private static byte[][] encrypt(byte[] data, int alg, String password, int iterations, boolean fips)
            throws Exception {
        if (alg == 7 || alg == 8) {
            byte[] salt = random(16);
            byte[] iv = random(16);
            byte[] enc = pbes2(Cipher.ENCRYPT_MODE, data, password, "AES", alg == 7 ? 128 : 256, salt, "HmacSHA256",
                    iterations, iv);
            byte[] kdf = DerStream.tlv(48, oid(PBKDF2_OID), DerStream.tlv(48, DerStream.tlv(4, salt), integer(iterations),
                    DerStream.tlv(48, oid(HMAC_SHA256_OID), DerStream.tlv(5))));
            byte[] scheme = DerStream.tlv(48, oid(alg == 7 ? "2.16.840.1.101.3.4.1.2" : "2.16.840.1.101.3.4.1.42"),
                    DerStream.tlv(4, iv));
            return new byte[][] {DerStream.tlv(48, oid(PBES2_OID), DerStream.tlv(48, kdf, scheme)), enc};
        }
        if (alg < 1 || alg > 6) {
            throw new DropboxException(291, "Unknown encryption algorithm: " + alg);
        }
        int bits = LEGACY_KEY_BITS[alg - 1];
        EncryptedPrivateKeyInfo params = new EncryptedPrivateKeyInfo();
        params.salt.value = random(20);
        params.iterations.intValue = iterations;
        Pkcs12KeyDerivation kdf = new Pkcs12KeyDerivation();
        kdf.setSalt(params.salt.value);
        kdf.setPassword(password);
        byte[] key = kdf.deriveKey(iterations, bits / 8);
        byte[] enc;
        if (alg <= 2) {
            if (fips) {
                throw new ComplianceException("Error encrypting. RC4 is not supported in FIPS compliance mode.");
            }
            enc = Rc4Cipher.decrypt(data, key);
        } else {
            BlockCipher cipher = CipherFactory.create(alg <= 4 ? "3des" : "rc2");
            CipherFactory.setEffectiveKeyBits(cipher, bits);
            enc = cipher.init(key, kdf.deriveIv(iterations, 8)).doFinal(data, 0, data.length);
        }
        return new byte[][] {DerStream.tlv(48, oid("1.2.840.113549.1.12.1." + alg), params.getEncoded()), enc};
    }

    /**
     * The bag attributes: the friendly name and the local key id (hex), each when not empty.
     */
    private static byte[] attributes(String localKeyId, String friendlyName) {
        if (localKeyId.isEmpty() && friendlyName.isEmpty()) {
            return Constants.NO_DATA;
        }
        byte[] name = friendlyName.isEmpty() ? Constants.NO_DATA : DerStream.tlv(48, oid(FRIENDLY_NAME_OID),
                DerStream.tlv(49, DerStream.tlv(30, friendlyName.getBytes(StandardCharsets.UTF_16BE))));
        byte[] id = localKeyId.isEmpty() ? Constants.NO_DATA : DerStream.tlv(48, oid(LOCAL_KEY_ID_OID),
                DerStream.tlv(49, DerStream.tlv(4, HexFormat.of().parseHex(localKeyId))));
        return DerStream.tlv(49, name, id);
    }

    private static byte[] dataInfo(byte[] content) {
        return DerStream.tlv(48, oid(Constants.DATA_OID), DerStream.tlv(0xa0, DerStream.tlv(4, content)));
    }

    private static byte[] oid(String id) {
        return DerStream.tlv(6, DerStream.encodeOid(id));
    }

    private static byte[] integer(int value) {
        return DerStream.tlv(2, BigInteger.valueOf(value).toByteArray());
    }

    private static byte[] random(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }
}
