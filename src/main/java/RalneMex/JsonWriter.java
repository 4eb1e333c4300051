package RalneMex;

/** Writes the JSON text of a request. */
public class JsonWriter {
	
	private StringBuilder text = new StringBuilder();
	
	/** Empties the text. */
	public void clear() {
		
		text.setLength(0);
		
	}
	
	/** Opens an object. */
	public void beginObject() {
		
		separate();
		text.append('{');
		
	}
	
	/** Closes an object. */
	public void endObject() {
		
		text.append('}');
		
	}
	
	/** Opens an array. */
	public void beginArray() {
		
		separate();
		text.append('[');
		
	}
	
	/** Closes an array. */
	public void endArray() {
		
		text.append(']');
		
	}
	
	/**
	 * Writes the name of an object member.
	 * @param name The member name.
	 */
	public void key(String name) {
		
		value(name);
		text.append(':');
		
	}
	
	/**
	 * Writes a text value.
	 * @param value The text; null is written as an empty text.
	 */
	public void value(String value) {
		
		separate();
		text.append('"');
		for (int i = 0; i < (value == null ? 0 : value.length()); i++) {
			
			char c = value.charAt(i);
			
			if (c == '"' || c == '\\') {
				
				text.append('\\').append(c);
				
			}
			else if (c < 0x20) {
				
				text.append(String.format("\\u%04x", (int)c));
				
			}
			else {
				
				text.append(c);
				
			}
			
		}
		text.append('"');
		
	}
	
	/**
	 * Writes a number or boolean value as it is.
	 * @param value The JSON text of the value.
	 */
	public void literal(String value) {
		
		separate();
		text.append(value);
		
	}
	
	/**
	 * Gets the JSON text written.
	 * @return The JSON text; empty when nothing was written.
	 */
	public String toJson() {
		
		return text.toString();
		
	}
	
	/** Writes the comma that separates a value from the one before it. */
	private void separate() {
		
		int length = text.length();
		
		if (length > 0 &&
			"{[:".indexOf(text.charAt(length - 1)) < 0) {
			
			text.append(',');
			
		}
		
	}
	
}
