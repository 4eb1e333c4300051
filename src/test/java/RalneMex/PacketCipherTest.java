/*
 * Checks PacketCipher sealing and opening of length-prefixed packets in its AES-GCM mode and its
 * ChaCha20 mode, comparing the sealed bytes with the JDK ciphers and ChaChaCipher.poly1305. A
 * packet is a 4-byte big-endian length, then the payload, then 16 bytes of room for the tag, and
 * processPacket works on the whole packet in place. Sealing the same payload twice with one
 * sequence array gives different output, and opening succeeds only when the packets are fed in the
 * same order. Tampering (1015), bad lengths (1014) and the FIPS flag's refusal of ChaCha are
 * covered as well.
 */
package RalneMex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class PacketCipherTest {
   private static byte[] bytes(int length, int start) {
      byte[] b = new byte[length];
      // The values wrap around at 256, since each is cast to byte.
      for (int i = 0; i < length; i++) {
         b[i] = (byte)(start + i);
      }
      return b;
   }

   /** A packet as the sealing side takes it: length, payload and room for the tag. */
   private static byte[] packet(byte[] payload) {
      // The tag room is left zeroed by allocate, and putInt writes the length big-endian.
      return ByteBuffer.allocate(4 + payload.length + 16).putInt(payload.length).put(payload).array();
   }

   private static byte[] concat(byte[]... parts) {
      ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
      for (byte[] p : parts) {
         b.put(p);
      }
      return b.array();
   }

   /** Runs one whole packet through the cipher and gives its output. */
   private static byte[] run(PacketCipher cipher, byte[] seq, byte[] in) throws Exception {
      byte[] out = new byte[in.length];
      // A complete packet is processed in full, so the count returned equals its length.
      assertEquals(in.length, cipher.processPacket(seq, in, 0, in.length, out, 0));
      return out;
   }

   /** Raw ChaCha20 of the JDK with the 8-byte sequence number as the nonce (counter high word 0). */
   private static byte[] chacha(byte[] key, byte[] seq, int counter, byte[] in) throws Exception {
      Cipher c = Cipher.getInstance("ChaCha20");
      // Four zero bytes followed by the 8-byte sequence number make up the 12-byte nonce.
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(concat(new byte[4], seq), counter));
      return c.doFinal(in);
   }

   @Test
   void gcmPacketsRoundTripInOrderWithClearLengthAsAad() throws Exception {
      byte[] key = bytes(16, 1), iv = bytes(12, 100), payload = bytes(32, 7);
      PacketCipher sealer = new PacketCipher(key, iv, 128, true, false);
      byte[] seq = iv.clone();
      byte[] first = run(sealer, seq, packet(payload));
      byte[] second = run(sealer, seq, packet(payload));

      Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
      gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      // The clear 4-byte length header (32) is the only additional authenticated data.
      gcm.updateAAD(new byte[] {0, 0, 0, 32});
      assertArrayEquals(concat(new byte[] {0, 0, 0, 32}, gcm.doFinal(payload)), first);
      // The second packet differs even though the sequence array passed in is the same.
      assertFalse(Arrays.equals(first, second));

      PacketCipher opener = new PacketCipher(key, iv, 128, false, false);
      byte[] openSeq = iv.clone();
      // 4 + 32 + 16 = 52 bytes make a full packet, so given 51 the opener returns 0 and processes
      // nothing.
      assertEquals(0, opener.processPacket(openSeq, first, 0, 51, new byte[52], 0));
      assertArrayEquals(payload, Arrays.copyOfRange(run(opener, openSeq, first), 4, 36));
      assertArrayEquals(payload, Arrays.copyOfRange(run(opener, openSeq, second), 4, 36));
   }

   @Test
   void chachaPacketFollowsDefinitionAndRoundTrips() throws Exception {
      // RFC 8439, 2.5.2
      byte[] rfcKey = HexFormat.of().parseHex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b");
      byte[] rfcMessage = "Cryptographic Forum Research Group".getBytes(StandardCharsets.US_ASCII);
      assertArrayEquals(HexFormat.of().parseHex("a8061dc1305136c6c22b8baf0c0127a9"), ChaChaCipher.poly1305(rfcKey, rfcMessage));

      byte[] key = bytes(64, 3), seq = {0, 0, 0, 0, 0, 0, 1, 5}, payload = bytes(20, 9);
      byte[] sealed = run(new PacketCipher(key, new byte[8], 128, true, true), seq.clone(), packet(payload));

      // The first 32 key bytes encrypt the payload and key the tag, and the last 32 encrypt the
      // length header.
      byte[] mainKey = Arrays.copyOf(key, 32), lengthKey = Arrays.copyOfRange(key, 32, 64);
      byte[] header = chacha(lengthKey, seq, 0, new byte[] {0, 0, 0, 20});
      byte[] ciphertext = chacha(mainKey, seq, 1, payload);
      // The Poly1305 key is the first 32 bytes of the keystream block at counter 0, and the tag
      // covers the header followed by the ciphertext.
      byte[] tag = ChaChaCipher.poly1305(chacha(mainKey, seq, 0, new byte[32]), concat(header, ciphertext));
      assertArrayEquals(concat(header, ciphertext, tag), sealed);

      PacketCipher opener = new PacketCipher(key, new byte[8], 128, false, true);
      byte[] openSeq = seq.clone();
      // The packet is 4 + 20 + 16 = 40 bytes, so 39 bytes are not enough.
      assertEquals(0, opener.processPacket(openSeq, sealed, 0, 39, new byte[40], 0));
      assertArrayEquals(payload, Arrays.copyOfRange(run(opener, openSeq, sealed), 4, 24));
   }

   @Test
   void changedByteFailsWith1015() throws Exception {
      for (boolean useChaCha : new boolean[] {false, true}) {
         byte[] key = bytes(useChaCha ? 64 : 32, 1), nonce = new byte[useChaCha ? 8 : 12];
         byte[] sealed = run(new PacketCipher(key, nonce, 128, true, useChaCha), nonce.clone(), packet(bytes(32, 0)));
         // Flips one bit inside the encrypted payload, past the 4-byte header.
         sealed[10] ^= 1;
         PacketCipher opener = new PacketCipher(key, nonce, 128, false, useChaCha);
         DropboxException ex = assertThrows(DropboxException.class,
               () -> opener.processPacket(nonce.clone(), sealed, 0, sealed.length, new byte[sealed.length], 0));
         assertEquals(1015, ex.getCode());
      }
   }

   @Test
   void gcmPayloadOfPartBlockOrTooLongLengthFails() {
      PacketCipher sealer = new PacketCipher(bytes(16, 1), new byte[12], 128, true, false);
      // A 20-byte payload is not a whole number of 16-byte blocks, so sealing it is refused.
      byte[] in = packet(bytes(20, 0));
      DropboxException ex = assertThrows(DropboxException.class,
            () -> sealer.processPacket(new byte[12], in, 0, in.length, new byte[in.length], 0));
      assertTrue(ex.getMessage().contains("Invalid packet"));

      // a length header above the largest packet is refused before any buffer is made
      PacketCipher opener = new PacketCipher(bytes(16, 1), new byte[12], 128, false, false);
      byte[] tooLong = ByteBuffer.allocate(36).putInt(Integer.MAX_VALUE).array();
      ex = assertThrows(DropboxException.class, () -> opener.processPacket(new byte[12], tooLong, 0, 36, new byte[36], 0));
      assertEquals(1014, ex.getCode());
      // The refused length is not kept, so getPacketLength stays 0.
      assertEquals(0, opener.getPacketLength());
   }

   @Test
   void fipsModeRefusesChaCha() {
      GlobalOptions.fipsMode = true;
      try {
         DropboxException ex = assertThrows(DropboxException.class, () -> new PacketCipher(bytes(64, 0), new byte[8], 128, true, true));
         assertTrue(ex.getMessage().contains("FIPS"));
      } finally {
         // The flag is static and shared, so it is reset even on failure to keep it from leaking
         // into other tests.
         GlobalOptions.fipsMode = false;
      }
   }
}
