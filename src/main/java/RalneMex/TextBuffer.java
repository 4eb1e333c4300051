package RalneMex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Provides a mutable text value used by the Dropbox client. */
public class TextBuffer {
	
	private StringBuilder text = new StringBuilder();
	
	/**
	 * Gets the text.
	 * @return The text; never null.
	 */
	public String get() {
		
		return text.toString();
		
	}
	
	/**
	 * Replaces the text.
	 * @param value The new text; null gives empty text.
	 */
	public void set(String value) {
		
		text.setLength(0);
		append(value);
		
	}
	
	/** Empties the text. */
	public void clear() {
		
		text.setLength(0);
		
	}
	
	/**
	 * Gets the number of characters.
	 * @return The length of the text.
	 */
	public int length() {
		
		return text.length();
		
	}
	
	/**
	 * Gets the character at a position.
	 * @param index The zero-based position.
	 * @return The character.
	 */
	public char charAt(int index) {
		
		return text.charAt(index);
		
	}
	
	/**
	 * Appends text.
	 * @param value The text to append; null appends nothing.
	 */
	public void append(String value) {
		
		if (value != null) {
			
			text.append(value);
			
		}
		
	}
	
	/**
	 * Appends the text of another buffer.
	 * @param value The buffer to append.
	 */
	public void appendBuffer(TextBuffer value) {
		
		text.append(value.text);
		
	}
	
	/**
	 * Appends a character.
	 * @param value The character to append.
	 */
	public void appendChar(char value) {
		
		text.append(value);
		
	}
	
	/**
	 * Appends a number.
	 * @param value The number to append.
	 */
	public void appendLong(long value) {
		
		text.append(value);
		
	}
	
	/**
	 * Appends text encoded for a URL query, with spaces as %20.
	 * @param value The text to encode and append.
	 */
	public void appendEncoded(String value) {
		
		append(URLEncoder.encode((value == null ? "" : value), StandardCharsets.UTF_8).replace("+", "%20"));
		
	}
	
	/**
	 * Replaces the text with a formatted text.
	 * @param format A format with the C-style %s, %d and %lld placeholders.
	 * @param args The values for the placeholders.
	 */
	public void setFormat(String format, Object... args) {
		
		text.setLength(0);
		appendFormat(format, args);
		
	}
	
	/**
	 * Appends a formatted text.
	 * @param format A format with the C-style %s, %d and %lld placeholders.
	 * @param args The values for the placeholders.
	 */
	public void appendFormat(String format, Object... args) {
		
		text.append(String.format(Locale.ROOT, format.replace("%lld", "%d"), args));
		
	}
	
	/**
	 * Keeps only a part of the text.
	 * @param start The zero-based position of the first character to keep.
	 * @param end The position after the last character to keep.
	 */
	public void slice(int start, int end) {
		
		text.setLength(end);
		text.delete(0, start);
		
	}
	
	/**
	 * Gets the text from a position to its end.
	 * @param start The zero-based position of the first character.
	 * @return The text from the position.
	 */
	public String substringFrom(int start) {
		
		return text.substring(start);
		
	}
	
	/**
	 * Removes characters from the start of the text.
	 * @param count The number of characters to remove.
	 */
	public void removeStart(int count) {
		
		text.delete(0, Math.min(count, text.length()));
		
	}
	
	/**
	 * Finds a character.
	 * @param value The character to find.
	 * @return The position of its first occurrence, or -1.
	 */
	public int indexOf(char value) {
		
		return text.indexOf(String.valueOf(value));
		
	}
	
	/**
	 * Indicates whether or not the text holds a value.
	 * @param value The text to find.
	 * @return true if the text holds the value; false otherwise.
	 */
	public boolean contains(String value) {
		
		return text.indexOf(value) >= 0;
		
	}
	
	/**
	 * Indicates whether or not the text ends with a value.
	 * @param value The ending to test.
	 * @return true if the text ends with the value; false otherwise.
	 */
	public boolean endsWith(String value) {
		
		return get().endsWith(value);
		
	}
	
	/**
	 * Indicates whether or not the text equals a value, case sensitively.
	 * @param value The text to compare.
	 * @return true if both are equal; false otherwise.
	 */
	public boolean equalsText(String value) {
		
		return get().equals(value);
		
	}
	
	/**
	 * Replaces the first occurrence of a value.
	 * @param value The text to replace.
	 * @param replacement The replacement text.
	 */
	public void replace(String value, String replacement) {
		
		int position = text.indexOf(value);
		
		if (position >= 0) {
			
			text.replace(position, position + value.length(), (replacement == null ? "" : replacement));
			
		}
		
	}
	
	/** Converts the text to lower case. */
	public void toLower() {
		
		set(get().toLowerCase(Locale.ROOT));
		
	}
	
	/** Removes white space from both ends of the text. */
	public void trim() {
		
		set(get().trim());
		
	}
	
	/**
	 * Removes a character repeated at the end of the text.
	 * @param value The character to remove.
	 */
	public void trimEnd(char value) {
		
		while (text.length() > 0 &&
			text.charAt(text.length() - 1) == value) {
			
			text.setLength(text.length() - 1);
			
		}
		
	}
	
}
