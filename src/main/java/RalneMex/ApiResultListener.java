package RalneMex;

/** Receives the notifications of the Dropbox client. */
public interface ApiResultListener {
	
	/**
	 * Reports the progress of a transfer of file content.
	 * @param code The status code (1 upload, 2 download).
	 * @param value The percentage transferred, or -1 when the total is unknown.
	 * @param cancel A single-element array; setting its element to true cancels the transfer.
	 */
	void onStatus(int code, int value, boolean[] cancel);
	
	/**
	 * Reports the metadata of a file or folder.
	 * @param id The Id of the resource.
	 * @param name The name of the resource.
	 * @param pathLower The lowercase path of the resource.
	 * @param type The resource type (0 file, 1 folder).
	 * @param serverModified The server modification time.
	 * @param size The file size in bytes.
	 * @param access The member access level.
	 * @param revision The revision Id.
	 * @param contentHash Hash of the file content.
	 * @param deleted Whether or not the item is deleted.
	 */
	void onResourceInfo(String id, String name, String pathLower, int type, String serverModified, long size, int access, String revision, String contentHash, boolean deleted);
	
	/**
	 * Reports the details of a shared link.
	 * @param url The URL of the shared link.
	 * @param name The name of the linked resource.
	 * @param id The Id of the linked resource.
	 * @param pathLower The lowercase path of the linked resource.
	 * @param resourceType The resource type (0 file, 1 folder).
	 * @param visibility The resolved link visibility.
	 * @param expires The expiration time of the link.
	 */
	void onSharedLinkInfo(String url, String name, String id, String pathLower, int resourceType, int visibility, String expires);
	
}
