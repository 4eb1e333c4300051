package RalneMex;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * ChaCha20-Poly1305 in SSH mode only: chacha20-poly1305@openssh.com's payload part (8-byte
 * sequence number as nonce, tag over the additional data and the ciphertext alone). The Poly1305
 * key is the first 32 bytes of block 0; the payload is encrypted from block 1.
 */
class ChaChaCipher extends AeadCipher {
   private static final BigInteger P = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));
   private static final BigInteger CLAMP = new BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16);
   private boolean sshMode = false;

   public void setSshMode(boolean sshMode) {
      this.sshMode = sshMode;
   }

   @Override
   protected byte[] crypt(boolean encrypt, byte[] data) throws Exception {
      int length = data.length - (encrypt ? 0 : this.tagBits / 8);
      LengthCipher stream = new LengthCipher();
      stream.init(this.key, this.nonce, 0L);
      byte[] block0 = new byte[64];
      stream.process(block0);
      byte[] text = Arrays.copyOf(data, length);
      if (encrypt) {
         stream.process(text);
      }

      byte[] tag = Arrays.copyOf(poly1305(Arrays.copyOf(block0, 32), this.macData(text)), this.tagBits / 8);
      if (encrypt) {
         return ByteBuffer.allocate(length + tag.length).put(text).put(tag).array();
      }

      if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(data, length, data.length))) {
         throw new CryptoException("Authentication tag mismatch.");
      }

      stream.process(text);
      return text;
   }

   /**
    * What the tag covers: the additional data and the ciphertext; only SSH mode is done.
    */
   private byte[] macData(byte[] ciphertext) throws CryptoException {
      if (!this.sshMode) {
         throw new CryptoException("Only SSH mode is supported.");
      }

      return ByteBuffer.allocate(this.aad.length + ciphertext.length).put(this.aad).put(ciphertext).array();
   }

   /**
    * The Poly1305 tag (RFC 8439) of msg under the 32-byte one-time key.
    */
   static byte[] poly1305(byte[] key, byte[] msg) {
      BigInteger r = littleEndian(key, 0, 16).and(CLAMP);
      BigInteger acc = BigInteger.ZERO;
      for (int i = 0; i < msg.length; i += 16) {
         int n = Math.min(16, msg.length - i);
         acc = acc.add(littleEndian(msg, i, n).setBit(8 * n)).multiply(r).mod(P);
      }

      byte[] sum = acc.add(littleEndian(key, 16, 16)).toByteArray();
      byte[] tag = new byte[16];
      for (int i = 0; i < 16 && i < sum.length; i++) {
         tag[i] = sum[sum.length - 1 - i];
      }

      return tag;
   }

   private static BigInteger littleEndian(byte[] b, int offset, int length) {
      byte[] bigEndian = new byte[length];
      for (int i = 0; i < length; i++) {
         bigEndian[length - 1 - i] = b[offset + i];
      }

      return new BigInteger(1, bigEndian);
   }
}
