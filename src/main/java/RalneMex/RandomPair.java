package RalneMex;

/**
 * The client and server randoms of a handshake.
 */
public class RandomPair {

	public final byte[] clientRandom;
	public final byte[] serverRandom;

	public RandomPair(byte[] clientRandom, byte[] serverRandom) {
		this.clientRandom = clientRandom;
		this.serverRandom = serverRandom;
	}
}
