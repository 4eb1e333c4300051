package RalneMex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** Converts a date/time text from one pattern to another, in UTC. */
public class PathTemplate {
	
	private String value;
	private String pattern;
	
	/**
	 * Creates a new instance of the <code>PathTemplate</code> class.
	 * @param value The date/time text.
	 * @param pattern The pattern of the text (as java.text.SimpleDateFormat reads it).
	 */
	public PathTemplate(String value, String pattern) {
		
		this.value = value;
		this.pattern = pattern;
		
	}
	
	/**
	 * Writes the date/time in another pattern.
	 * @param targetPattern The pattern to write.
	 * @return The converted text.
	 */
	public String format(String targetPattern) {
		
		try {
			
			return utc(targetPattern).format(utc(pattern).parse(value));
			
		}
		catch (ParseException e) {
			
			throw new DropboxException(202, "\"" + value + "\" does not match the date format \"" + pattern + "\".");
			
		}
		
	}
	
	/**
	 * Creates a formatter for a pattern in UTC.
	 * @param pattern The pattern.
	 * @return The formatter.
	 */
	private static SimpleDateFormat utc(String pattern) {
		
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return format;
		
	}
	
}
