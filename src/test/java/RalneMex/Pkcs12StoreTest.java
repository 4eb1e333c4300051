package RalneMex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Stores are made at test time: keytool makes the keys, java.security.KeyStore writes them in the
 * modern and legacy PKCS#12 forms.
 */
class Pkcs12StoreTest {
    static final String[] ALIASES = {"rsa", "dsa", "ec", "ed25519"};
    static final Map<String, PrivateKey> KEYS = new LinkedHashMap<>();
    static final Map<String, X509Certificate> CERTS = new LinkedHashMap<>();
    @TempDir
    static Path dir;

    @BeforeAll
    static void makeKeys() throws Exception {
        List<Process> runs = new ArrayList<>();
        for (String a : ALIASES) {
            runs.add(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", dir.resolve(a).toString(), "-storetype", "PKCS12", "-storepass",
                    "secret", "-keyalg", a.equals("ed25519") ? "Ed25519" : a.toUpperCase(), "-alias", a,
                    "-dname", "CN=" + a + ", O=Test").inheritIO().start());
        }
        for (int i = 0; i < ALIASES.length; i++) {
            assertEquals(0, runs.get(i).waitFor());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(Files.newInputStream(dir.resolve(ALIASES[i])), "secret".toCharArray());
            KEYS.put(ALIASES[i], (PrivateKey) ks.getKey(ALIASES[i], "secret".toCharArray()));
            CERTS.put(ALIASES[i], (X509Certificate) ks.getCertificate(ALIASES[i]));
        }
    }

    /** The JDK's PKCS#12 of the keys; null algorithms keep the JDK's modern defaults. */
    static byte[] jdkStore(String certAlg, String keyAlg, String mac, String password, String... aliases)
            throws Exception {
        String[][] props = {{"keystore.pkcs12.certProtectionAlgorithm", certAlg},
            {"keystore.pkcs12.keyProtectionAlgorithm", keyAlg}, {"keystore.pkcs12.macAlgorithm", mac}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (String[] p : props) {
                if (p[1] != null) {
                    System.setProperty(p[0], p[1]);
                }
            }
            // the key is encrypted when set, the certificates when stored
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            for (String a : aliases.length == 0 ? ALIASES : aliases) {
                ks.setKeyEntry(a, KEYS.get(a), password.toCharArray(), new Certificate[] {CERTS.get(a)});
                // the JDK's local key id is the time in milliseconds, so each key gets its own
                Thread.sleep(2);
            }
            ks.store(out, password.toCharArray());
        } finally {
            for (String[] p : props) {
                System.clearProperty(p[0]);
            }
        }
        return out.toByteArray();
    }

    static Pkcs12Store open(int format, byte[] data, String password) {
        Pkcs12Store store = new Pkcs12Store();
        store.load(format, data, password);
        return store;
    }

    static void assertSigns(PrivateKey key, PublicKey pub) throws Exception {
        Signature s = Signature.getInstance(Map.of("RSA", "SHA256withRSA", "DSA", "SHA256withDSA", "EC",
                "SHA256withECDSA").getOrDefault(key.getAlgorithm(), "Ed25519"));
        s.initSign(key);
        s.update(new byte[] {1, 2, 3});
        byte[] sig = s.sign();
        s.initVerify(pub);
        s.update(new byte[] {1, 2, 3});
        assertTrue(s.verify(sig), key.getAlgorithm());
    }

    /** The local key id of each certificate, by friendly name. */
    static Map<String, String> ids(Pkcs12Store store) {
        Map<String, String> ids = new LinkedHashMap<>();
        for (Object o : store.certificates) {
            ids.put(((CertificateEntry) o).friendlyName, ((CertificateEntry) o).localKeyId);
        }
        return ids;
    }

    /** Each key of the store, found by its certificate's local key id, signs what the certificate verifies. */
    static void assertKeysSign(Pkcs12Store store, String... aliases) throws Exception {
        Map<String, String> ids = ids(store);
        for (String a : aliases.length == 0 ? ALIASES : aliases) {
            PublicKey pub = store.getPublicKey("CN=" + a + ",", null);
            assertEquals(CERTS.get(a).getPublicKey(), pub);
            assertSigns(store.getPrivateKey(ids.get(a)), pub);
        }
    }

    @Test
    void readsTheModernFormWithEveryKeyType() throws Exception {
        Pkcs12Store store = open(0, jdkStore(null, null, null, "secret"), "secret");
        assertEquals(4, store.certificates.size());
        assertKeysSign(store);
        Map<String, String> ids = ids(store);
        for (String a : ALIASES) {
            String id = ids.get(a);
            assertTrue(store.containsAlias(id));
            assertEquals(a, store.getFriendlyName(id));
            String pem = store.getPrivateKeyPem(id);
            assertTrue(pem.startsWith("-----BEGIN PRIVATE KEY-----\n"), pem);
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            KeyFactory f = KeyFactory.getInstance(KEYS.get(a).getAlgorithm());
            assertSigns(f.generatePrivate(new PKCS8EncodedKeySpec(der)), CERTS.get(a).getPublicKey());
            if (a.equals("ed25519")) {
                byte[] pub = CERTS.get(a).getPublicKey().getEncoded();
                // the public key the PEM adds is derived from the private key
                assertArrayEquals(Arrays.copyOfRange(pub, pub.length - 32, pub.length),
                        Arrays.copyOfRange(der, der.length - 32, der.length));
            }
            assertEquals(Arrays.asList(ALIASES).indexOf(a) + 1,
                    open(0, jdkStore(null, null, null, "secret", a), "secret").getKeyType());
        }
        assertFalse(store.containsAlias("nothing"));
        assertThrows(DropboxException.class, () -> store.getPrivateKey("nothing"));
        assertEquals(702, assertThrows(DropboxException.class, () -> store.removeKey(ids.get("rsa"))).getCode());
        Pkcs12Store lenient = new Pkcs12Store(true);
        lenient.load(0, jdkStore(null, null, null, "secret", "ec"), "secret");
        assertEquals("EC", lenient.getPrivateKey("nothing").getAlgorithm());
    }

    @Test
    void givesCertificatesByAliasHashOrAny() throws Exception {
        Pkcs12Store store = open(0, jdkStore(null, null, null, "secret"), "secret");
        byte[] ec = CERTS.get("ec").getEncoded();
        String pem = ByteUtils.toText(ByteUtils.toPem(ec, "CERTIFICATE"));
        assertEquals(pem, store.getEncodedKey("cn=ec, o=test", null));
        assertEquals(pem, store.getEncodedKey("nothing", MessageDigest.getInstance("SHA-1").digest(ec)));
        List<String> pems = new ArrayList<>();
        for (X509Certificate c : CERTS.values()) {
            pems.add(ByteUtils.toText(ByteUtils.toPem(c.getEncoded(), "CERTIFICATE")));
        }
        assertTrue(pems.contains(store.getEncodedKey("*", null)));
        assertNull(store.getPublicKey("nothing", null));
        assertNull(open(0, new byte[0], "").getEncodedKey("*", null));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(jdkStore(null, null, null, "secret", "rsa")), "secret".toCharArray());
        ks.setCertificateEntry("trusted", CERTS.get("dsa"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, "secret".toCharArray());
        List<String> seen = new ArrayList<>();
        open(0, out.toByteArray(), "secret").storeTo((cert, subject, issuer, serial, hasKey) -> {
            X509Certificate c = CERTS.get(subject.substring(3, subject.indexOf(',')));
            assertEquals(ByteUtils.toText(ByteUtils.toPem(c.getEncoded(), "CERTIFICATE")), ByteUtils.toText(cert));
            assertEquals(c.getIssuerX500Principal().getName(), issuer);
            assertEquals(c.getSerialNumber().toString(16).toUpperCase(), serial);
            seen.add(subject + " " + hasKey);
        });
        seen.sort(null);
        assertEquals(List.of("CN=dsa,O=Test false", "CN=rsa,O=Test true"), seen);
    }

    @ParameterizedTest
    @CsvSource({"PBEWithSHA1AndRC2_40, PBEWithSHA1AndDESede", "PBEWithSHA1AndRC2_128, PBEWithSHA1AndRC4_128",
        "PBEWithSHA1AndRC4_40, PBEWithSHA1AndRC2_40"})
    void readsTheLegacyForms(String certAlg, String keyAlg) throws Exception {
        assertKeysSign(open(0, jdkStore(certAlg, keyAlg, "HmacPBESHA1", "secret"), "secret"));
    }

    @Test
    void refusesRc4InFipsMode() throws Exception {
        byte[] p12 = jdkStore(null, "PBEWithSHA1AndRC4_128", null, "secret", "ec");
        GlobalOptions.fipsMode = true;
        try {
            Pkcs12Store fips = open(0, p12, "secret");
            assertThrows(DropboxException.class, () -> fips.getPrivateKey(ids(fips).get("ec")));
        } finally {
            GlobalOptions.fipsMode = false;
        }
    }

    @Test
    void readsTextFilesAndEmptyInput() throws Exception {
        byte[] p12 = jdkStore(null, null, null, "secret", "rsa");
        byte[] text = Base64.getMimeEncoder().encode(p12);
        assertEquals(1, open(0, text, "secret").certificates.size());
        Path file = dir.resolve("store.p12");
        Files.write(file, p12);
        assertKeysSign(open(2, file.toString().getBytes(StandardCharsets.UTF_8), "secret"), "rsa");
        assertEquals(0, open(2, dir.resolve("none.p12").toString().getBytes(StandardCharsets.UTF_8), "secret")
                .certificates.size());
        assertEquals(0, open(0, new byte[0], "secret").certificates.size());
        DropboxException ex = assertThrows(DropboxException.class, () -> open(0, p12, "wrong"));
        assertTrue(ex.getMessage().startsWith("Cannot open certificate store: "), ex.getMessage());
    }

    @ParameterizedTest
    @CsvSource({",", "PBEWithSHA1AndRC2_40, PBEWithSHA1AndDESede"})
    void opensAnEmptyPasswordWithBothForms(String certAlg, String keyAlg) throws Exception {
        byte[] p12 = jdkStore(certAlg, keyAlg, null, "", "ec");
        assertKeysSign(open(0, p12, ""), "ec");
        assertKeysSign(open(0, p12, "\0"), "ec");
    }

    @ParameterizedTest
    @CsvSource({"8, 6, 2", "3, 0, 1", "1, 7, 2"})
    void savesWhatTheJdkReads(int keyAlg, int certAlg, int mac) throws Exception {
        Pkcs12Store store = open(0, jdkStore(null, null, null, "secret"), "secret");
        EncryptionSettings certs = new EncryptionSettings(null, null);
        certs.setAlgorithm(certAlg);
        store.saveKeyStore("new", keyAlg, mac, 0, certs, null, null, "", 0, "1000", "");
        assertKeysSign(open(0, store.storeData, "new"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(store.storeData), "new".toCharArray());
        for (String a : ALIASES) {
            assertEquals(CERTS.get(a), ks.getCertificate(a));
            assertArrayEquals(KEYS.get(a).getEncoded(), ks.getKey(a, "new".toCharArray()).getEncoded(), a);
        }
    }

    @Test
    void savesUnencryptedKeysToTheStoreFile() throws Exception {
        Path file = dir.resolve("saved.p12");
        Files.write(file, jdkStore(null, null, null, "secret", "ec", "ed25519"));
        byte[] path = file.toString().getBytes(StandardCharsets.UTF_8);
        open(2, path, "secret").saveKeyStore("new", 0, 2, 0, new EncryptionSettings(null, null), null, null, "", 0,
                "", "");
        Pkcs12Store saved = open(2, path, "new");
        assertKeysSign(saved, "ec", "ed25519");
        int type = saved.getKeyType();
        assertTrue(type == 3 || type == 4, "" + type);
        for (String id : ids(saved).values()) {
            assertTrue(saved.getPrivateKeyPem(id).startsWith("-----BEGIN PRIVATE KEY-----"));
        }
    }

    @Test
    void encryptedPrivateKeyInfoRoundTrips() {
        EncryptedPrivateKeyInfo x = new EncryptedPrivateKeyInfo();
        x.salt.value = new byte[] {9, 8, 7, 6, 5, 4, 3, 2};
        x.iterations.intValue = 51200;
        EncryptedPrivateKeyInfo y = new EncryptedPrivateKeyInfo();
        y.decode(x.getEncoded());
        assertArrayEquals(x.salt.value, y.salt.value);
        assertEquals(51200, y.iterations.intValue);
        assertThrows(DropboxException.class, () -> y.decode(new byte[] {48, 5, 4, 1, 0, 2}));
    }

    @Test
    void encryptionSettingsSetKeySizesAndTeaAlgorithm() {
        EncryptionSettings s = new EncryptionSettings(null, null);
        int[][] sizes = {{5, 128}, {3, 128}};
        for (int[] size : sizes) {
            s.config(new ArgumentReader("TeaAlgorithm=XTEA"));
            s.setAlgorithm(size[0]);
            assertEquals(size[1], s.getKeySize());
            assertEquals("", s.config(new ArgumentReader("TeaAlgorithm")));
        }
        s.config(new ArgumentReader("TeaAlgorithm=XTEA"));
        s.setKeySize(64);
        s.setAlgorithm(3);
        assertEquals(64, s.getKeySize());
        assertEquals("XTEA", s.config(new ArgumentReader("teaalgorithm")));
        assertThrows(DropboxException.class, () -> s.config(new ArgumentReader("Other=1")));
    }
}
