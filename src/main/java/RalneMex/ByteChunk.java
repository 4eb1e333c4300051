package RalneMex;

/** Holds a block of binary data. */
public class ByteChunk {
	
	private byte[] data = new byte[0];
	
	/**
	 * Gets the data.
	 * @return The bytes; never null.
	 */
	public byte[] getBytes() {
		
		return data;
		
	}
	
	/**
	 * Sets the data.
	 * @param bytes The bytes; null gives an empty block.
	 */
	public void setBytes(byte[] bytes) {
		
		data = (bytes == null ? new byte[0] : bytes);
		
	}
	
	/**
	 * Gets the number of bytes.
	 * @return The length of the data.
	 */
	public int length() {
		
		return data.length;
		
	}
	
	/** Empties the data. */
	public void clear() {
		
		data = new byte[0];
		
	}
	
}
