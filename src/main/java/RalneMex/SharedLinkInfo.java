package RalneMex;

/** Holds the details of a shared link. */
public class SharedLinkInfo {
	
	private String url = "";
	private String name = "";
	private String id = "";
	private String pathLower = "";
	private int resourceType;
	private int visibility;
	private String expires = "";
	private boolean canRevoke;
	
	/**
	 * Gets the URL of the shared link.
	 * @return The URL of the shared link.
	 */
	public String getUrl() {
		
		return url;
		
	}
	
	/**
	 * Sets the URL of the shared link.
	 * @param value The URL of the shared link.
	 */
	public void setUrl(String value) {
		
		url = value;
		
	}
	
	/**
	 * Gets the name of the linked resource.
	 * @return The name of the linked resource.
	 */
	public String getName() {
		
		return name;
		
	}
	
	/**
	 * Sets the name of the linked resource.
	 * @param value The name of the linked resource.
	 */
	public void setName(String value) {
		
		name = value;
		
	}
	
	/**
	 * Gets the Id of the linked resource.
	 * @return The Id of the linked resource.
	 */
	public String getId() {
		
		return id;
		
	}
	
	/**
	 * Sets the Id of the linked resource.
	 * @param value The Id of the linked resource.
	 */
	public void setId(String value) {
		
		id = value;
		
	}
	
	/**
	 * Gets the lowercase path of the linked resource.
	 * @return The lowercase path of the linked resource.
	 */
	public String getPathLower() {
		
		return pathLower;
		
	}
	
	/**
	 * Sets the lowercase path of the linked resource.
	 * @param value The lowercase path of the linked resource.
	 */
	public void setPathLower(String value) {
		
		pathLower = value;
		
	}
	
	/**
	 * Gets the resource type (0 file, 1 folder).
	 * @return The resource type (0 file, 1 folder).
	 */
	public int getResourceType() {
		
		return resourceType;
		
	}
	
	/**
	 * Sets the resource type (0 file, 1 folder).
	 * @param value The resource type (0 file, 1 folder).
	 */
	public void setResourceType(int value) {
		
		resourceType = value;
		
	}
	
	/**
	 * Gets the resolved link visibility (0 public, 1 team only, 2 password, 3 team and password, 4 shared folder only).
	 * @return The resolved link visibility (0 public, 1 team only, 2 password, 3 team and password, 4 shared folder only).
	 */
	public int getVisibility() {
		
		return visibility;
		
	}
	
	/**
	 * Sets the resolved link visibility (0 public, 1 team only, 2 password, 3 team and password, 4 shared folder only).
	 * @param value The resolved link visibility (0 public, 1 team only, 2 password, 3 team and password, 4 shared folder only).
	 */
	public void setVisibility(int value) {
		
		visibility = value;
		
	}
	
	/**
	 * Gets the expiration time of the link.
	 * @return The expiration time of the link.
	 */
	public String getExpires() {
		
		return expires;
		
	}
	
	/**
	 * Sets the expiration time of the link.
	 * @param value The expiration time of the link.
	 */
	public void setExpires(String value) {
		
		expires = value;
		
	}
	
	/**
	 * Sets whether or not the link can be revoked.
	 * @param value Whether or not the link can be revoked.
	 */
	public void setCanRevoke(boolean value) {
		
		canRevoke = value;
		
	}
	
}
