package RalneMex;

/** Holds the metadata of a file or folder resource. */
public class FileMetadata {
	
	private String id = "";
	private String name = "";
	private String pathLower = "";
	private int type;
	private String serverModified = "";
	private String clientModified = "";
	private long size;
	private int access;
	private String revision = "";
	private String contentHash = "";
	private boolean deleted;
	private String exportAs = "";
	private String sharedFolderId = "";
	private String parentSharedFolderId = "";
	
	/**
	 * Gets the Id of the resource.
	 * @return The Id of the resource.
	 */
	public String getId() {
		
		return id;
		
	}
	
	/**
	 * Sets the Id of the resource.
	 * @param value The Id of the resource.
	 */
	public void setId(String value) {
		
		id = value;
		
	}
	
	/**
	 * Gets the name of the resource.
	 * @return The name of the resource.
	 */
	public String getName() {
		
		return name;
		
	}
	
	/**
	 * Sets the name of the resource.
	 * @param value The name of the resource.
	 */
	public void setName(String value) {
		
		name = value;
		
	}
	
	/**
	 * Gets the lowercase path of the resource.
	 * @return The lowercase path of the resource.
	 */
	public String getPathLower() {
		
		return pathLower;
		
	}
	
	/**
	 * Sets the lowercase path of the resource.
	 * @param value The lowercase path of the resource.
	 */
	public void setPathLower(String value) {
		
		pathLower = value;
		
	}
	
	/**
	 * Gets the resource type (0 file, 1 folder).
	 * @return The resource type (0 file, 1 folder).
	 */
	public int getType() {
		
		return type;
		
	}
	
	/**
	 * Sets the resource type (0 file, 1 folder).
	 * @param value The resource type (0 file, 1 folder).
	 */
	public void setType(int value) {
		
		type = value;
		
	}
	
	/**
	 * Gets the server modification time.
	 * @return The server modification time.
	 */
	public String getServerModified() {
		
		return serverModified;
		
	}
	
	/**
	 * Sets the server modification time.
	 * @param value The server modification time.
	 */
	public void setServerModified(String value) {
		
		serverModified = value;
		
	}
	
	/**
	 * Gets the client modification time.
	 * @return The client modification time.
	 */
	public String getClientModified() {
		
		return clientModified;
		
	}
	
	/**
	 * Sets the client modification time.
	 * @param value The client modification time.
	 */
	public void setClientModified(String value) {
		
		clientModified = value;
		
	}
	
	/**
	 * Gets the file size in bytes.
	 * @return The file size in bytes.
	 */
	public long getSize() {
		
		return size;
		
	}
	
	/**
	 * Sets the file size in bytes.
	 * @param value The file size in bytes.
	 */
	public void setSize(long value) {
		
		size = value;
		
	}
	
	/**
	 * Gets the member access level (0 full, 1 read only, 2 traverse only, 3 no access).
	 * @return The member access level (0 full, 1 read only, 2 traverse only, 3 no access).
	 */
	public int getAccess() {
		
		return access;
		
	}
	
	/**
	 * Sets the member access level (0 full, 1 read only, 2 traverse only, 3 no access).
	 * @param value The member access level (0 full, 1 read only, 2 traverse only, 3 no access).
	 */
	public void setAccess(int value) {
		
		access = value;
		
	}
	
	/**
	 * Gets the revision Id, starting with "rev:".
	 * @return The revision Id, starting with "rev:".
	 */
	public String getRevision() {
		
		return revision;
		
	}
	
	/**
	 * Sets the revision Id, starting with "rev:".
	 * @param value The revision Id, starting with "rev:".
	 */
	public void setRevision(String value) {
		
		revision = value;
		
	}
	
	/**
	 * Gets the hash of the file content.
	 * @return The hash of the file content.
	 */
	public String getContentHash() {
		
		return contentHash;
		
	}
	
	/**
	 * Sets the hash of the file content.
	 * @param value The hash of the file content.
	 */
	public void setContentHash(String value) {
		
		contentHash = value;
		
	}
	
	/**
	 * Gets whether or not the resource is deleted.
	 * @return Whether or not the resource is deleted.
	 */
	public boolean isDeleted() {
		
		return deleted;
		
	}
	
	/**
	 * Sets whether or not the resource is deleted.
	 * @param value Whether or not the resource is deleted.
	 */
	public void setDeleted(boolean value) {
		
		deleted = value;
		
	}
	
	/**
	 * Gets the format the file is exported as, if any.
	 * @return The format the file is exported as, if any.
	 */
	public String getExportAs() {
		
		return exportAs;
		
	}
	
	/**
	 * Sets the format the file is exported as, if any.
	 * @param value The format the file is exported as, if any.
	 */
	public void setExportAs(String value) {
		
		exportAs = value;
		
	}
	
	/**
	 * Sets the Id of the shared folder, when the resource is one.
	 * @param value The Id of the shared folder, when the resource is one.
	 */
	public void setSharedFolderId(String value) {
		
		sharedFolderId = value;
		
	}
	
	/**
	 * Sets the Id of the shared folder holding the resource.
	 * @param value The Id of the shared folder holding the resource.
	 */
	public void setParentSharedFolderId(String value) {
		
		parentSharedFolderId = value;
		
	}
	
	/**
	 * Copies the values of another instance.
	 * @param other The instance to copy.
	 */
	public void copyFrom(FileMetadata other) {
		
		id = other.id;
		name = other.name;
		pathLower = other.pathLower;
		type = other.type;
		serverModified = other.serverModified;
		clientModified = other.clientModified;
		size = other.size;
		access = other.access;
		revision = other.revision;
		contentHash = other.contentHash;
		deleted = other.deleted;
		exportAs = other.exportAs;
		sharedFolderId = other.sharedFolderId;
		parentSharedFolderId = other.parentSharedFolderId;
		
	}
	
}
