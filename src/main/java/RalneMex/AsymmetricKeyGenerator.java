package RalneMex;

import java.security.KeyPairGenerator;

/**
 * A key pair generator made by TlsCrypto.getKeyGenerator and run through TlsCrypto.
 */
public class AsymmetricKeyGenerator {

	final KeyPairGenerator generator;

	AsymmetricKeyGenerator(KeyPairGenerator generator) {
		this.generator = generator;
	}
}
