/*
 * Holds the negotiated state of one TLS handshake (version, randoms, secrets, certificates, hash
 * and signature choices) and two ConnectionState objects, one per traffic direction. Key, IV and
 * MAC setters route their inputs into those states according to isServer. Hashing, PRF, signing,
 * verification and RSA premaster handling branch on protocolVersion, hashAlgorithm and the
 * certificate's key type, so those fields must be set before the matching calls, and
 * selectHashAlgorithm needs clientState's cipher suite. A 512-bit RSA key is generated lazily once
 * and shared by every instance.
 */
package RalneMex;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class TlsSecurityParameters {

	public short protocolVersion;
	public int cipherSuite;

	public short compressionMethod;
	
	public byte[] masterSecret;
	
	/**
	 * Decides which ConnectionState receives key material and which certificate the RSA and
	 * signing paths read.
	 */
	public boolean isServer = true;
	public boolean flag = false;
	
	public byte[] clientRandom;
	public byte[] serverRandom;
	
	public byte[] premasterSecret;

	public TlsCertificate localCertificate = null; 
	public TlsCertificate peerCertificate;

	public byte[] clientWriteKey;
	public byte[] serverWriteKey;

	public byte[] clientIv;
	public byte[] serverIv;
	
	public byte[] clientMacSecret;
	public byte[] serverMacSecret;
	
	public KeyExchangeParameters keyExchangeParams;

	public int signatureAlgorithm;	
	/**
	 * 0 selects MD5+SHA1 hashing and PRF, 1 SHA-256, 2 SHA-384; see computeHash and
	 * computePrfOutput.
	 */
	public int hashAlgorithm = 0;
	public int cipherType;

	/**
	 * Once setRsaKey stores a key, extractRsaPublicKey returns it for any RSA certificate instead
	 * of reading the certificate.
	 */
	private RsaKey cachedRsaKey;
	private boolean hasCachedKey = false;
	
	public ConnectionState clientState = new ConnectionState();
	public ConnectionState serverState = new ConnectionState();
	
	/**
	 * Static, so all instances share the one key made by generateSharedRsaKey.
	 */
	private static RsaKey sharedRsaKey;
	private static Object lock = new Object();
	private static volatile boolean rsaKeyGenerated = false;
	
	public byte[] sessionIdBytes;
	public boolean resumed;

	public byte[] sessionTicket;

	public TlsSecurityParameters() {
	}

    /**
     * Version checks compare the raw number: exact matches for single versions and >= for the
     * OrLater ones, so 772 passes isTls10OrLater and isTls11OrLater but fails isTls12.
     */
    public boolean isSsl3() {
    	return this.protocolVersion == 768;
    }
    
    public boolean isTls10OrLater() {
    	return this.protocolVersion >= 769;
    }
    
    public boolean isTls11OrLater() {
    	return this.protocolVersion >= 770;
    }

    public boolean isTls12() {
    	return this.protocolVersion == 771;
    }

    public boolean isTls13() {
    	return isTls13Version(this.protocolVersion);
    }

    public CipherSuite selectState(boolean server) {
    	// The boolean chooses the direction whose cipher suite is returned, not this object's
    	// role.
    	return server ? this.serverState.cipherSuite : this.clientState.cipherSuite;
    }
    
    public boolean isServerStateReady() {
    	return this.serverState.isReady();
    }
    
    public boolean isClientStateReady() {
    	return this.clientState.isReady();
    }
    
    
    public void setRsaKey(RsaKey key) {
    	this.cachedRsaKey = key;
    	this.hasCachedKey = true;
    }

	/**
	 * Tries sources in order: key-exchange parameters first; then 512 when the suite is exportable
	 * and the RSA key is larger or unreadable; then the bit length of the RSA modulus, from the
	 * local certificate's public key on a server or the peer certificate's private key on a
	 * client. Any failure in that last step gives 0.
	 */
	public int getKeySize() {
		if (this.keyExchangeParams != null) {
			return this.keyExchangeParams.getKeySize();
		}
		
		if (this.isLargeRsaKey()) {
			return 512;
		}

		try {
			RsaKey key = null;
			if (this.isServer) {
				key = this.extractRsaPublicKey(this.localCertificate);
			} else {
				key = this.extractRsaPrivateKey(this.peerCertificate);
			}
			// Signum 1 reads the bytes as unsigned, so a 256-byte modulus with its top bit set
			// gives 2048 rather than a negative number.
			BigInteger rsaModulus = new BigInteger(1,key.modulus);
			return rsaModulus.bitLength();
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Both keys go to this side's own state, while setReverseKeys below puts them into the other
	 * side's state.
	 */
	public void setKeyMaterial(byte[] clientWriteMac, byte[] serverWriteMac) throws TlsException {
		if (this.isServer) {
    		this.serverState.setKeys(clientWriteMac, serverWriteMac);
    	} else {
			this.clientState.setKeys(clientWriteMac, serverWriteMac);
    	} 
	}
	
	public void setReverseKeys(byte[] clientWriteMac, byte[] serverWriteMac) throws TlsException {
		if (this.isServer) {
			this.clientState.setKeys(clientWriteMac, serverWriteMac);
		} else {			
			this.serverState.setKeys(clientWriteMac, serverWriteMac);
		}
	}

	/**
	 * On a server the IVs are crossed: clientState gets the server IV and serverState the client
	 * IV; a client stores them as named. setMacSecrets follows the same rule.
	 */
	public void setInitVectors(byte[] clientInitVector, byte[] serverInitVector) throws TlsException {
		if (this.isServer) {
    		this.clientState.setIv(serverInitVector);
    		this.serverState.setIv(clientInitVector);
    	} else {
    		this.clientState.setIv(clientInitVector);
    		this.serverState.setIv(serverInitVector);
    	} 
	}
	
	public void setMacSecrets(byte[] clientMacSecret, byte[] serverMacSecret) throws TlsException {
		if (this.isServer) {
			this.clientState.setMacSecret(serverMacSecret);
			this.serverState.setMacSecret(clientMacSecret);
		} else {
			this.clientState.setMacSecret(clientMacSecret);
			this.serverState.setMacSecret(serverMacSecret);
		}
	}

	
	public static boolean isTls13Version(int protocolVersion) {
	    return protocolVersion == 772;
	}	
	
	/**
	 * Reads clientState's cipher suite, so that must be set first; the result feeds computeHash,
	 * computePrfOutput and signHash.
	 */
	public void selectHashAlgorithm() {
		this.hashAlgorithm = this.clientState.cipherSuite.getPrfHash(this.protocolVersion);
	}

    public byte[] computeHash(byte[] data) throws TlsException {
        
        // Any value other than 0, 1 or 2 raises alert 276 instead of hashing.
        switch (this.hashAlgorithm) {
        case 0:
            return TlsCrypto.getCombinedDigest("MD5SHA1").digest(data);
        case 1:
            return TlsCrypto.getDigest("SHA256").digest(data);
        case 2:
            return TlsCrypto.getDigest("SHA384").digest(data);            
        default:
        	throw new TlsAlertException(276, "Unsupported TLS version.");
        }
    }
    
    /**
     * Builds the content to be signed: 64 bytes of 0x20, a context label, one zero byte and the
     * transcript hash, e.g. 64 + label + 1 + 32 bytes with SHA-256. flag true picks this side's
     * own label, false the peer's.
     */
    public byte[] computeCertificateVerifyHash(byte[] data, boolean flag) throws TlsException {
    	byte[] hash = this.computeHash(data);
 
    	ByteArrayBuilder verifyHash = new ByteArrayBuilder();
        for (int i = 0; i < 64; i++) {
        	verifyHash.writeByte((byte)32);
        }
        
    	if (this.isServer) {
    		if (flag) {
    			verifyHash.writeBytes(TlsUtil.SERVER_VERIFY_CONTEXT);
    		} else {
    			verifyHash.writeBytes(TlsUtil.CLIENT_VERIFY_CONTEXT);
    		}
    	} else {
    		if (flag) {
    			verifyHash.writeBytes(TlsUtil.CLIENT_VERIFY_CONTEXT);
    		} else {
    			verifyHash.writeBytes(TlsUtil.SERVER_VERIFY_CONTEXT);
    		}
    	}
    	verifyHash.writeByte((byte)0);
        verifyHash.writeBytes(hash);
        
        // With flag the scheme comes from signatureAlgorithm, otherwise from cipherType; it also
        // names the digest applied to the whole block below.
        int signatureAlgorithm = flag ? this.signatureAlgorithm : this.cipherType;
		// Ed25519 and Ed448 sign the content itself rather than a digest
		if (signatureAlgorithm == 2055 ||
			signatureAlgorithm == 2056) {
			return verifyHash.toByteArray();
		}
		
    	return TlsCrypto.getDigest(TlsUtil.getHashName(signatureAlgorithm))
    				.digest(verifyHash.toByteArray());
    }
    
    /**
     * client true yields this side's own Finished label and false the peer's; SSL 3 uses the
     * separate sender constants the same way.
     */
    public byte[] getSenderLabel(boolean client) {
        if (client) {
        	if (this.isSsl3()) {
        		return this.isServer ? TlsUtil.SSL3_SERVER_SENDER : TlsUtil.SSL3_CLIENT_SENDER;
        	} else {
        		return this.isServer ? TlsUtil.SERVER_FINISHED_LABEL : TlsUtil.CLIENT_FINISHED_LABEL;
        	}
        } else {
        	if (this.isSsl3()) {
        		return this.isServer ? TlsUtil.SSL3_CLIENT_SENDER : TlsUtil.SSL3_SERVER_SENDER;
        	} else {
        		return this.isServer ? TlsUtil.CLIENT_FINISHED_LABEL : TlsUtil.SERVER_FINISHED_LABEL;
        	}
        }    	
    }
    
	public RandomPair getClientServerRandoms() {
		return new RandomPair(this.clientRandom, this.serverRandom);
	}
	
	/**
	 * Copies secrets, randoms, certificates, version, cached RSA key and hash choice. Arrays and
	 * certificates are assigned by reference, so both objects share them; role, cipher states,
	 * keys, IVs and signature fields are left as they were.
	 */
	public void copyFrom(TlsSecurityParameters other) {
		this.masterSecret = other.masterSecret;
		this.compressionMethod = other.compressionMethod;

		this.flag = other.flag;
		
		this.serverRandom = other.serverRandom;
		
		this.cachedRsaKey = other.cachedRsaKey;
		this.hasCachedKey = other.hasCachedKey;
		
		this.peerCertificate = other.peerCertificate;

		this.localCertificate = other.localCertificate;
		this.protocolVersion = other.protocolVersion;
		this.premasterSecret = other.premasterSecret;
		this.clientRandom = other.clientRandom;
		this.hashAlgorithm = other.hashAlgorithm;
	}

	
    /**
     * Only exportable suites count; for them the result is true when the peer certificate's RSA
     * modulus exceeds 512 bits, e.g. 1024 bits gives true and 512 gives false, and also when there
     * is no peer certificate or reading its key throws a TlsException.
     */
    public boolean isLargeRsaKey() {
		if (this.clientState.cipherSuite.isExportable()) {
			// True when the certificate key exceeds 512 bits or cannot be read
			if (this.peerCertificate != null) {
				try {
					RsaKey extKey = this.extractRsaPrivateKey(this.peerCertificate);
					BigInteger keyModulus = new BigInteger(1,extKey.modulus);
					int keySize = keyModulus.bitLength();
					return keySize > 512;
				} catch (TlsException ex) {
					return true;
				}
			} else {
				return true;
			}
    	} 
    	
    	return false;
    }
    
    /**
     * Uses double-checked locking on lock, so the key is generated at most once. The flag is
     * volatile, so a thread that sees it set also sees the key.
     */
    public static RsaKey generateSharedRsaKey() throws TlsException {
        if (!rsaKeyGenerated) {
			synchronized (lock) {
				if (!rsaKeyGenerated) {
					AsymmetricKeyGenerator rsaKeyGenerator = TlsCrypto.getKeyGenerator("RSA");
					// Built once; decryptPremaster uses it in place of the certificate key when
					// isLargeRsaKey holds.
					TlsCrypto.initKeyGenerator(rsaKeyGenerator, 512);
					sharedRsaKey = TlsCrypto.generateKey(rsaKeyGenerator, true);
					rsaKeyGenerated = true;
				}
			}
        }
		return sharedRsaKey;
    }

	
	/**
	 * The seed is bytesToHash and ps combined by TlsUtil.concat with bytesToHash first, or ps
	 * alone when bytesToHash is empty.
	 */
	public byte[] computeVerifyData(byte[] label, byte[] bytesToHash, byte[] ps, int maxLen) throws Exception {
		byte[] seed = ps;
		if (bytesToHash.length > 0) {
			seed = TlsUtil.concat(bytesToHash, seed);
		}
		return this.computePrfOutput(label, seed, maxLen);
	}
	
	/**
	 * SSL 3 wins over hashAlgorithm; any hashAlgorithm other than 1 or 2 falls back to the
	 * MD5+SHA1 PRF, whereas computeHash throws for such values.
	 */
	public byte[] computePrfOutput(byte[] label, byte[] seed, int maxLen) throws Exception {
		byte[] prfOut = null;
		if (this.isSsl3()) {
			prfOut = TlsPrf.computeSsl3(label, seed, maxLen);
        } else if (this.hashAlgorithm == 1) {
			prfOut = TlsPrf.computeSha256(label, seed, maxLen);
        } else if (this.hashAlgorithm == 2) {
			prfOut = TlsPrf.computeSha384(label, seed, maxLen);
        } else {
			prfOut = TlsPrf.computeMd5Sha1(label, seed, maxLen);
		}
		return prfOut;		
	}
	
	/**
	 * Encrypts with the local certificate's RSA public key, or the cached key set by setRsaKey,
	 * and prefixes a two-byte length only from protocol version 769 up; below that the ciphertext
	 * is written bare. Other key types raise alert 278.
	 */
	public void writeEncryptedPremaster(byte[] premasterSecret, TlsOutputStream out) throws Exception {
		TlsCertificate certificate = null;
		if (this.localCertificate != null) {
			certificate = this.localCertificate;
		}
		
		if (certificate.getKeyType() == 1) {
			RsaKey publicKey = this.extractRsaPublicKey(certificate);
            byte[] encryptedPreMaster = TlsCrypto.rsaEncrypt(publicKey, premasterSecret, false);                       
            int length = encryptedPreMaster.length;
            if (this.isTls10OrLater()) {
            	out.writeUInt16(length);
            }
            out.write(encryptedPreMaster, encryptedPreMaster.length - length, length);
		} else {
			throw new TlsAlertException(278, "Public Key Encryption only supported with RSA certificates");
		}
	}
	
	public byte[] decryptPremaster(byte[] encryptedPremaster) throws Exception {
		TlsCertificate cert = null;
		if (this.peerCertificate != null) {
			cert = this.peerCertificate;
		}

		byte[] decryptedPremaster;       
		if (cert.getKeyType() == 1) {
			RsaKey privateKey;
			// For exportable suites with a large or unreadable key the shared temporary key
			// decrypts instead of the certificate's own key.
			if (this.isLargeRsaKey()) {
				privateKey = generateSharedRsaKey();
			} else {
				privateKey = this.extractRsaPrivateKey(cert);
			}
			decryptedPremaster = TlsCrypto.rsaDecrypt(privateKey, encryptedPremaster, false);
			// Drops one leading zero byte from the decrypted value, if present.
			decryptedPremaster = stripLeadingZero(decryptedPremaster);
		} else {
			throw new TlsAlertException(278, "Public Key Encryption only supported with RSA certificates");
		}		            						
		
		return decryptedPremaster;
	}
	
	public boolean verifySignature(byte[] data, byte[] signature, String hashAlgo) throws Exception {
		// RSA-PSS is chosen from cipherType and only under TLS 1.3; verifySignatureWithFlag lets
		// the caller choose instead.
		return this.verifySignatureWithCert(this.localCertificate, data, signature, hashAlgo, this.isRsaPss(this.cipherType));
	}
	
	public boolean verifySignatureWithFlag(byte[] data, byte[] signature, String hashAlgo, boolean flag) throws Exception {		
		return this.verifySignatureWithCert(this.localCertificate, data, signature, hashAlgo, flag);
	}
	
	private boolean verifySignatureWithCert(
		TlsCertificate cert, byte[] data, byte[] signature, String hashAlgo, boolean flag)
		throws Exception {
		
		// Dispatches on key type: 1 RSA, 3 ECDSA, 4 EdDSA with an empty context, and any other
		// type goes to DSA, where extractDsaPublicKey accepts only type 2.
		if (cert.getKeyType() == 1) {

			RsaKey publicKey = this.extractRsaPublicKey(cert);
			return TlsCrypto.rsaVerify(
					publicKey, 
					signature,
					data,
					hashAlgo,
					flag,
					hashAlgo,
					-1);

		} else if (cert.getKeyType() == 3) {

			EllipticCurveKey ecdsaKey = this.extractEcKey(cert);
			return TlsCrypto.ecdsaVerify(
					ecdsaKey,
					signature,
					data,
					hashAlgo);

		} else if (cert.getKeyType() == 4) {
			
	        EllipticCurveKey eddsaKey = this.extractEcKey(cert);
			return TlsCrypto.eddsaVerify(
					eddsaKey,
					signature,
					data,
					"");
			
		} else {
			DsaKey dsaKey = this.extractDsaPublicKey(cert);
			return TlsCrypto.dsaVerify(
					dsaKey,
					signature,
					data,
					hashAlgo);							
		}
	}
	
    /**
     * Signs with the peer certificate's private key. The digest name follows hashAlgorithm as in
     * computeHash, but under TLS 1.3 the signature scheme's hash replaces it.
     */
    public byte[] signHash(byte[] data) throws TlsException {
		TlsCertificate certificate = null;
		if (this.peerCertificate != null) {
			certificate = this.peerCertificate;
		}

		if (certificate.getKeyType() == 1) {
			String signAlgo = "MD5SHA1";
			if (this.hashAlgorithm == 1) {
				signAlgo = "SHA256";
			} 
			if (this.hashAlgorithm == 2) {
				signAlgo = "SHA384";
			}
			RsaKey privateKey = this.extractRsaPrivateKey(certificate);
			if (this.isTls13()) {
				signAlgo = TlsUtil.getHashName(this.signatureAlgorithm);
			}
			return TlsCrypto.rsaSign(
				privateKey,
				data,
				signAlgo,
				this.isRsaPss(this.signatureAlgorithm));
			
		} else if (certificate.getKeyType() == 3) {

			String signAlgo = "MD5SHA1";
			if (this.hashAlgorithm == 1) {
				signAlgo = "SHA256";
			} 
			if (this.hashAlgorithm == 2) {
				signAlgo = "SHA384";
			}
			if (this.isTls13()) {
				signAlgo = TlsUtil.getHashName(this.signatureAlgorithm);
			}
            EllipticCurveKey ecdsaKey = this.extractEcKey(certificate);
            return TlsCrypto.ecdsaSign(ecdsaKey, data, signAlgo, 
							false, null, 0, true);			

		} else if (this.isTls13() && certificate.getKeyType() == 4) {

	         // EdDSA is used only under TLS 1.3; a key type 4 certificate on an older version goes
	         // to the DSA branch.
	         EllipticCurveKey eddsaKey = this.extractEcKey(certificate);
	         return TlsCrypto.eddsaSign(eddsaKey, data, "");
		} else {
	        // DSA always hashes with SHA1 here, and the raw result is split at 20 bytes, e.g. 40
	        // bytes give r from bytes 0 to 19 and s from 20 to 39, before encoding.
	        byte[] signature = TlsCrypto.dsaSign(this.extractDsaPrivateKey(certificate), data, "SHA1");
	        
            byte[] r = new byte[20];
            byte[] s = new byte[signature.length - r.length];

            System.arraycopy(signature, 0, r, 0, r.length);
            System.arraycopy(signature, r.length, s, 0, s.length);

            return TlsCrypto.encodeDsaSignature(r, s);
		}
    }

    /**
     * Removes at most one zero byte, so {0, 0, 5} becomes {0, 5}; the array must be non-empty.
     */
    public static byte[] stripLeadingZero(byte[] bytes) {
    	if (bytes[0] == (byte) 0) {
    		byte[] stripped = new byte[bytes.length - 1];
    		System.arraycopy(bytes, 1, stripped, 0, stripped.length);
    		return stripped;
    	}
    	return bytes;
    }
    
	
	/*==============================
	 * Structure Extraction
	 *==============================*/

	private RsaKey extractRsaPrivateKey(TlsCertificate cert) throws TlsAlertException, TlsException {
		// The certificate's private key is cast to RSA; the CRT fields are filled only when it is
		// an RSAPrivateCrtKey, otherwise left unset.
		if (cert == null) {
			throw new TlsAlertException(278, "Have no Certificate to get private keys from");
		}
		RSAPrivateKey privateKey = (RSAPrivateKey) cert.getPrivateKey();
		RsaKey extKey = new RsaKey();
		extKey.modulus = toUnsignedBytes(privateKey.getModulus());
		extKey.privateExponent = toUnsignedBytes(privateKey.getPrivateExponent());
		if (privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey privateCrtKey = (RSAPrivateCrtKey) privateKey;
			extKey.publicExponent = toUnsignedBytes(privateCrtKey.getPublicExponent());
			extKey.primeP = toUnsignedBytes(privateCrtKey.getPrimeP());
			extKey.primeQ = toUnsignedBytes(privateCrtKey.getPrimeQ());
			extKey.primeExponentP = toUnsignedBytes(privateCrtKey.getPrimeExponentP());
			extKey.primeExponentQ = toUnsignedBytes(privateCrtKey.getPrimeExponentQ());
			extKey.crtCoefficient = toUnsignedBytes(privateCrtKey.getCrtCoefficient());		            						
        }
		return extKey;
	}
	
	private RsaKey extractRsaPublicKey(TlsCertificate cert) throws TlsAlertException {
		if (cert == null || cert.getKeyType() != 1) {
			throw new TlsAlertException(278, "No RSA Public Key Available");
		}

		// The cached key is returned only after the type check, so a non-RSA certificate still
		// throws.
		if (this.hasCachedKey) {
			return this.cachedRsaKey;
		}
		
		RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();
		RsaKey extKey = new RsaKey();
		// A null public key yields an RsaKey with no modulus or exponent.
		if (pubKey != null) {
			extKey.modulus = toUnsignedBytes(pubKey.getModulus()); 
			extKey.publicExponent = toUnsignedBytes(pubKey.getPublicExponent());
		}
		return (extKey);
	}
	
	private DsaKey extractDsaPrivateKey(TlsCertificate cert) {
		if (cert == null) {
			throw new TlsAlertException(278, "Have no Certificate to get private keys from");
		}

		DSAPrivateKey dsaKey = (DSAPrivateKey) cert.getPrivateKey();
		DsaKey extKey = new DsaKey();
		DSAParams dsaParams = null;
		// A missing key or missing parameters leave the matching fields unset rather than
		// throwing.
		if (dsaKey != null) {
			extKey.x = toUnsignedBytes(dsaKey.getX());		            							
			dsaParams = dsaKey.getParams();
		}
		
		if (dsaParams != null) {
			extKey.p = toUnsignedBytes(dsaParams.getP());		            							
			extKey.g = toUnsignedBytes(dsaParams.getG());		            							
			extKey.q = toUnsignedBytes(dsaParams.getQ());		            							
		}
		return extKey;
	}
	
	private DsaKey extractDsaPublicKey(TlsCertificate cert) {
		
		if (cert == null || cert.getKeyType() != 2) {
			throw new TlsAlertException(278, "No DSA Public Key Available");
		}

		DSAPublicKey dsaPublicKey = (DSAPublicKey) cert.getPublicKey();
		if (dsaPublicKey != null) {
			// Convert all the values to unsigned byte arrays
			DsaKey extkey = new DsaKey();
			DSAParams dsaParams = null;
			if (dsaPublicKey != null) {
				extkey.y = toUnsignedBytes(dsaPublicKey.getY());					
				dsaParams = dsaPublicKey.getParams();
			}
			
			if (dsaParams != null) {
				extkey.p = toUnsignedBytes(dsaParams.getP());		            							
				extkey.g = toUnsignedBytes(dsaParams.getG());	
				extkey.q = toUnsignedBytes(dsaParams.getQ());	
			}
			return extkey;
		}
		throw new TlsAlertException(278, "No DSA Public Key Available");
	}
	
	private EllipticCurveKey extractEcKey(TlsCertificate cert) {
        // Key type 4 converts through the EdDSA path; every other type is converted as an ordinary
        // EC key.
        if (cert.getKeyType() == 4) {
            return KeyConverter.toEdDsaKey(cert); 
        }		
        return KeyConverter.toEcKey(cert);

	}
	
    private byte[] toUnsignedBytes(BigInteger n) {
    	if (n == null) {
    		return null;
    	}
        // toByteArray gives two's complement with a sign byte; rebuilding with signum 1 and
        // stripping one zero yields the unsigned magnitude, e.g. 255 gives {0x00, 0xFF} then
        // {0xFF}.
        byte[] bytes = new BigInteger(1, n.toByteArray()).toByteArray();
        return stripLeadingZero(bytes);
    }
    
    // Under TLS 1.3, true for the signature schemes 0x0804 to 0x0806
    private boolean isRsaPss(int signatureScheme) {
    	return this.isTls13() && 
    			(signatureScheme == 2052 ||
    			 signatureScheme == 2053 ||
    			 signatureScheme == 2054);
    }
}
