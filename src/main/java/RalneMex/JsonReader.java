package RalneMex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the JSON text of a response and selects its values by path, e.g.
 * "/json/entries/[1]/name": "json" is the root and [n] the nth (1-based) item of an array.
 */
public class JsonReader {
	
	private String text = "";
	private int position;
	private Object root;
	private Object current;
	
	/**
	 * Sets the JSON text to read.
	 * @param value The JSON text.
	 */
	public void load(String value) {
		
		text = (value == null ? "" : value);
		root = null;
		current = null;
		
	}
	
	/** Parses the loaded text; malformed text raises error 600. */
	public void parse() {
		
		position = 0;
		root = readValue();
		skipSpace();
		if (position < text.length()) {
			
			throw new DropboxException(600, "Malformed JSON text at position " + position + ".");
			
		}
		
	}
	
	/** Forgets the loaded text and its values. */
	public void reset() {
		
		load("");
		
	}
	
	/**
	 * Selects the value at a path.
	 * @param path The path of the value.
	 * @return true if the value exists and is not null; false otherwise.
	 */
	public boolean find(String path) {
		
		Object node = null;
		String[] parts = path.split("/");
		
		for (int i = 1; i < parts.length; i++) {
			
			String part = parts[i];
			
			if (i == 1) {
				
				node = (part.equals("json") ? root : null);
				
			}
			else if (node instanceof List && part.matches("\\[\\d{1,9}\\]")) {
				
				List list = (List)node;
				int index = Integer.parseInt(part.substring(1, part.length() - 1));
				
				node = (index >= 1 && index <= list.size() ? list.get(index - 1) : null);
				
			}
			else {
				
				node = (node instanceof Map ? ((Map)node).get(part) : null);
				
			}
			
		}
		current = node;
		
		return node != null;
		
	}
	
	/**
	 * Selects the value at a path; a missing value raises error 600.
	 * @param path The path of the value.
	 */
	public void select(String path) {
		
		if (!find(path)) {
			
			throw new DropboxException(600, "The response has no value at " + path + ".");
			
		}
		
	}
	
	/**
	 * Gets the selected value as text.
	 * @return The text; empty when nothing is selected.
	 */
	public String text() {
		
		return (current == null ? "" : current.toString());
		
	}
	
	/**
	 * Gets the selected value as a boolean.
	 * @return true if the value is true; false otherwise.
	 */
	public boolean bool() {
		
		return Boolean.TRUE.equals(current);
		
	}
	
	/**
	 * Gets the selected value as a number.
	 * @return The number; 0 when the value is not a number.
	 */
	public long number() {
		
		return (current instanceof Number ? ((Number)current).longValue() : 0L);
		
	}
	
	/**
	 * Gets the number of items of the selected array or members of the selected object.
	 * @return The count; 0 for other values.
	 */
	public int count() {
		
		return (current instanceof List ? ((List)current).size() :
			current instanceof Map ? ((Map)current).size() : 0);
		
	}
	
	/**
	 * Reads the value at the current position.
	 * @return A map, list, text, Long, Double, Boolean or null.
	 */
	private Object readValue() {
		
		skipSpace();
		char c = (position < text.length() ? text.charAt(position) : ' ');
		
		if (c == '{' || c == '[') {
			
			boolean isObject = (c == '{');
			Map<String, Object> members = new LinkedHashMap<String, Object>();
			List<Object> items = new ArrayList<Object>();
			
			position++;
			skipSpace();
			if (position < text.length() && text.charAt(position) == (isObject ? '}' : ']')) {
				
				position++;
				
				return (isObject ? members : items);
				
			}
			do {
				
				if (isObject) {
					
					skipSpace();
					expect('"');
					String name = readString();
					
					skipSpace();
					expect(':');
					members.put(name, readValue());
					
				}
				else {
					
					items.add(readValue());
					
				}
				skipSpace();
				
			} while (position < text.length() && text.charAt(position++) == ',');
			if (text.charAt(position - 1) != (isObject ? '}' : ']')) {
				
				throw new DropboxException(600, "Malformed JSON text at position " + position + ".");
				
			}
			
			return (isObject ? members : items);
			
		}
		if (c == '"') {
			
			position++;
			
			return readString();
			
		}
		int start = position;
		
		while (position < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(position)) < 0) {
			
			position++;
			
		}
		String word = text.substring(start, position);
		
		try {
			
			switch (word) {
				
				case "true":
					return Boolean.TRUE;
				case "false":
					return Boolean.FALSE;
				case "null":
					return null;
				default:
					return (word.matches("-?\\d+") ? (Object)Long.valueOf(word) : (Object)Double.valueOf(word));
				
			}
			
		}
		catch (NumberFormatException e) {
			
			throw new DropboxException(600, "Malformed JSON text at position " + start + ".");
			
		}
		
	}
	
	/**
	 * Reads a text whose opening quote was read.
	 * @return The text.
	 */
	private String readString() {
		
		StringBuilder value = new StringBuilder();
		
		while (position < text.length()) {
			
			char c = text.charAt(position++);
			
			if (c == '"') {
				
				return value.toString();
				
			}
			if (c == '\\' && position < text.length()) {
				
				c = text.charAt(position++);
				switch (c) {
					
					case 'b':
						c = '\b';
						break;
					case 'f':
						c = '\f';
						break;
					case 'n':
						c = '\n';
						break;
					case 'r':
						c = '\r';
						break;
					case 't':
						c = '\t';
						break;
					case 'u':
						c = (char)Integer.parseInt(text.substring(position, Math.min(position + 4, text.length())), 16);
						position += 4;
						break;
					
				}
				
			}
			value.append(c);
			
		}
		throw new DropboxException(600, "Malformed JSON text: unterminated string.");
		
	}
	
	/** Skips white space. */
	private void skipSpace() {
		
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			
			position++;
			
		}
		
	}
	
	/**
	 * Reads an expected character.
	 * @param c The character.
	 */
	private void expect(char c) {
		
		if (position >= text.length() || text.charAt(position++) != c) {
			
			throw new DropboxException(600, "Malformed JSON text at position " + position + ".");
			
		}
		
	}
	
}
