package RalneMex;

/** Holds a name/value pair sent with a request. */
public class QueryParam {
	
	private String name;
	private String value;
	
	/**
	 * Creates a new instance of the <code>QueryParam</code> class.
	 * @param name The name.
	 * @param value The value.
	 */
	public QueryParam(String name, String value) {
		
		this.name = name;
		this.value = value;
		
	}
	
	/**
	 * Gets the name.
	 * @return The name.
	 */
	public String getName() {
		
		return name;
		
	}
	
	/**
	 * Gets the value.
	 * @return The value.
	 */
	public String getValue() {
		
		return value;
		
	}
	
}
