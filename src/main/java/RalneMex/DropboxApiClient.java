package RalneMex;

import java.util.Vector;

/** Provides a client to manage access to the Dropbox API. */
public class DropboxApiClient extends DropboxBaseClient 
	implements ApiResultListener {
	
	private AccountInfo accountInfo = new AccountInfo();
	private Vector headers = new Vector();	
	private Vector entries = new Vector();
	private Vector sharedLinks = new Vector();
	
	private boolean allowCopySharedFolders;
	private boolean allowFolderDownloads;
	private boolean allowOwnershipTransfers;	
	
	private TextBuffer folderCursor = new TextBuffer();
	private TextBuffer createLinkExpiration = new TextBuffer();
	private TextBuffer createLinkPassword = new TextBuffer();
	private int createLinkVisibility;
	private TextBuffer dateFormat = new TextBuffer();	
	private int downloadType;
	private TextBuffer ifRevision = new TextBuffer();	
	private boolean includeDeleted;
	private boolean includeMounted;
	private int listRevisionsMode;
	private int maxResults;
	private int maxRevisionResults;
	private int maxSearchResults;	
	private boolean muteFileUploads;
	private TextBuffer nextChangeMarker = new TextBuffer();
	private boolean permanentlyDelete;
	private boolean recurseSubfolders;
	private boolean renameIfExists;	
	private ByteChunk uploadBytes = new ByteChunk();
	
	private TextBuffer continueCursor = new TextBuffer();
	private TextBuffer fileCategories = new TextBuffer();
	private TextBuffer fileExtensions = new TextBuffer();
	private int searchMode;
	private TextBuffer searchCursor = new TextBuffer();
	private boolean searchFilenameOnly;	
	private TextBuffer sharedLinkCursor = new TextBuffer();
	private int thumbnailFormat;
	private int thumbnailMode;
	private int thumbnailSize;
	
	private TextBuffer clientModifiedTime = new TextBuffer();
	private TextBuffer uploadSessionId = new TextBuffer();

	private ApiResultListener listener = null;
	private boolean longPollActive;
	private boolean contentTypeCleared;
	private boolean skipQueryParams;
	private int lastListMode;
	
	/**
	 * Creates a new instance of the <code>DropboxApiClient</code> class.
	 * @param owner The object that owns this instance.
	 * @param config The object holding configuration settings.
	 */
	public DropboxApiClient(Object owner, Object config) {
		super(owner, config);
		
		// The owner receives the notifications only when it implements the listener interface;
		// otherwise the notifications are dropped.
		if (owner instanceof ApiResultListener) {
			
			listener = (ApiResultListener)owner;
			
		}
		
		// The constructor and reset share this routine so both start from the same defaults.
		resetState();
	
	}
	
	/**
	 * Resets the state of the public properties.
	 */
	private void resetState() {
		
		allowCopySharedFolders = false;
		allowFolderDownloads = false;
		allowOwnershipTransfers = false;
		createLinkVisibility = 0; //public visibility
		
		downloadType = 0; //contents
		longPollActive = false;
		contentTypeCleared = false;
		skipQueryParams = false;
		includeDeleted = false;
		// Mounted folders are included by default, unlike deleted entries.
		includeMounted = true;
		lastListMode = -1; //undefined
		listRevisionsMode = 0; //auto-detect
		
		// -1 means no limit is sent with the request.
		maxResults = -1; //unlimited
		maxRevisionResults = -1; //unlimited
		maxSearchResults = -1; //unlimited
		muteFileUploads = false;
		permanentlyDelete = false;
		recurseSubfolders = false;
		renameIfExists = false;
		searchMode = 0; //active files
		searchFilenameOnly = false;
		
		thumbnailFormat = 0; //jpeg
		thumbnailMode = 0; //strict
		// Size 1 is the 64x64 default, which writeThumbnailSize also uses for any unlisted value.
		thumbnailSize = 1; //64x64
		
		// JSON is the default content type; individual requests clear or replace it as needed.
		setContentType("application/json");
		accountInfo.reset();
		folderCursor.clear();
		createLinkExpiration.clear();
		createLinkPassword.clear();
		dateFormat.clear();
		ifRevision.clear();
		nextChangeMarker.clear();
		headers.clear();
		entries.clear();
		uploadBytes.clear();
		continueCursor.clear();
		fileCategories.clear();
		fileExtensions.clear();
		searchCursor.clear();
		sharedLinks.clear();
		sharedLinkCursor.clear();
		clientModifiedTime.clear();
		uploadSessionId.clear();
		
	}
	
	/**
	 * Gets the metadata for the user's account.
	 * @return The metadata for the user's account.
	 */
	public AccountInfo getAccountInfo() {
		
		return accountInfo;
		
	}
	
	/**
	 * Gets the cursor to use when retrieving a folder listing.
	 * @return The cursor to use when retrieving a folder listing.
	 */
	public String getFolderCursor() {
		
		return folderCursor.get();
		
	}
	
	/**
	 * Sets the cursor to use when retrieving a folder listing.
	 * @param value The cursor to use when retrieving a folder listing.
	 */
	public void setFolderCursor(String value) {
		//only one of FolderCursor and NextChangeMarker may be set
		if (textLength(value) > 0 && textLength(getNextChangeMarker()) > 0) {
			
			setNextChangeMarker("");
			
		}
		folderCursor.set(value);
	}

	/**
	 * Gets the visibility level for a newly created shared link.
	 * @return The link visibility (0 public, 1 team only, 2 password). 
	 */
	public int getCreateLinkVisibility() { 
	
		return createLinkVisibility; 
	
	}
	
	/**
	 * Sets the visibility level for a newly created shared link.
	 * @param visibility The link visibility (0 public, 1 team only,
	 * 2 password). 
	 */
	public void setCreateLinkVisibility(int visibility) {
		
		if (visibility < 0 || visibility > 2) {
			
			throw new DropboxException(202,
				"CreateLinkVisibility must be set to 0, 1, or 2.");
			
		}
		createLinkVisibility = visibility; 
		
	}
	
	/**
	 * Gets the type of data to download.
	 * @return The data type (0 file, 1 thumbnail, 2 preview).
	 */
	public int getDownloadType() { 
	
		return downloadType; 
	
	}
	
	/**
	 * Sets the type of data to download.
	 * @param type The data type (0 file, 1 thumbnail, 2 preview).
	 */
	public void setDownloadType(int type) {
	
		if (type < 0 || type > 2) {
			
			throw new DropboxException(202,
				"DownloadType must be set to 0, 1, or 2.");
			
		}
		downloadType = type;
		
	}
	
	/**
	 * Gets the unique revision Id for the file.
	 * @return The revision Id used to verify the current version of the
	 * file has not changed.
	 */
	public String getIfRevision() { 
	
		return ifRevision.get(); 
	
	}
	
	/**
	 * Sets the unique revision Id for the file.
	 * @param value The revision Id for the file.
	 */
	public void setIfRevision(String value) {
		//check for valid revision Id
		if (textLength(value) > 0 && 
			!isRevisionId(value)) {
			
			throw new DropboxException(202,
				"Invalid revision Id, must start with \"rev:\".");
			
		}
		ifRevision.set(value); 
		
	}
	
	/**
	 * Gets the revision listing mode.
	 * @return The listing mode (0 auto-detect, 1 by path, 2 by Id).
	 */
	public int getListRevisionsMode() { 
	
		return listRevisionsMode; 
	
	}
	
	/**
	 * Sets the revision listing mode.
	 * @param mode The listing mode (0 auto-detect, 1 by path, 2 by Id).
	 */
	public void setListRevisionsMode(int mode) {
	
		if (mode < 0 || mode > 2) {
			
			throw new DropboxException(202,
				"ListRevisionsMode must be set to 0, 1, or 2.");
			
		}
		listRevisionsMode = mode; 
		
	}
	
	/**
	 * Gets the maximum number of entries to return in responses.
	 * @return The maximum number of entries to return.
	 */
	public int getMaxResults() { 
	
		return maxResults; 
	
	}
	
	/**
	 * Sets the maximum number of entries to return in responses.
	 * @param value The maximum number of entries to return.
	 */
	public void setMaxResults(int value) {
		//must be set to -1 (unlimited) or in range 1-2000
		if ((value != -1 && value < 1) || 
			(value > 2000)) {
			
			throw new DropboxException(202,
				"Valid values for MaxResults are -1 or 1-2000" +
				" (inclusive).");
			
		}
		maxResults = value; 
		
	}
	
	/**
	 * Gets the maximum number of revisions to return in responses.
	 * @return The maximum number of revisions to return.
	 */
	public int getMaxRevisionResults() { 
	
		return maxRevisionResults; 
	
	}
	
	/**
	 * Sets the maximum number of revisions to return in responses.
	 * @param value The maximum number of revisions to return.
	 */	
	public void setMaxRevisionResults(int value) {
		//must be set to -1 (unlimited) or in range 1-100
		if ((value != -1 && value < 1) || 
			(value > 100)) {
			
			throw new DropboxException(202,
				"Valid values for MaxRevisionResults are -1 or 1-100" +
				" (inclusive).");
			
		}
		maxRevisionResults = value; 
		
	}
	
	/**
	 * Gets the maximum number of search results to return in responses.
	 * @return The maximum number of search results to return.
	 */
	public int getMaxSearchResults() { 
	
		return maxSearchResults; 
	
	}

	/**
	 * Sets the maximum number of search results to return in responses.
	 * @param value The maximum number of search results to return.
	 */
	public void setMaxSearchResults(int value) {
		//must be set to -1 (unlimited) or in range 1-1000
		if ((value != -1 && value < 1) || 
			(value > 1000)) {
			
			throw new DropboxException(202,
				"Valid values for MaxSearchResults are -1 or 1-1000" +
				" (inclusive).");
			
		}
		maxSearchResults = value; 
		
	}
	
	/**
	 * Gets the cursor to use when waiting for changes.
	 * @return The cursor to use when waiting for changes.
	 */
	public String getNextChangeMarker() { 
		
		return nextChangeMarker.get(); 
	
	}
	
	/**
	 * Sets the cursor to use when waiting for changes.
	 * @param value The cursor to use when waiting for changes.
	 */
	public void setNextChangeMarker(String value) {
		//only one of NextChangeMarker and FolderCursor may be set
		if (textLength(value) > 0 && 
			textLength(getFolderCursor()) > 0) {
		
			setFolderCursor("");
			
		}
		nextChangeMarker.set(value);
		
	}
	
	/**
	 * Gets the name/value pairs to include with each request.
	 * @return A vector of <code>QueryParam</code> elements.
	 */
	public Vector getHeaders() {
	
		return headers;
	
	}
	
	/**
	 * Gets whether or not to rename a file if one already exists with
	 * the same name.
	 * @return true if an existing file with the same name at the target
	 * location should automatically be renamed; false otherwise.
	 */
	public boolean isRenameIfExists() {
	
		return renameIfExists;
	
	}
	
	/**
	 * Sets whether or not to rename a file if one already exists with
	 * the same name.
	 * @param value Whether or not to rename a file if one already exists with
	 * the same name.
	 */
	public void setRenameIfExists(boolean value) {
	
		renameIfExists = value;
	
	}
	
	/**
	 * Gets the binary data to be uploaded or that was downloaded.
	 * @return A byte array containing the binary data.
	 */
	public byte[] getUploadBytes() {
		
		return uploadBytes.getBytes();
		
	}
	
	/**
	 * Sets the binary data to be uploaded.
	 * @param bytes A byte array containing the binary data to be uploaded.
	 */
	public void setUploadBytes(byte[] bytes) {
		
		uploadBytes.setBytes(bytes);
		
	}
	
	/**
	 * Gets the cursor for use with future continuation requests.
	 * @return The cursor for use with future continuation requests.
	 */
	public String getContinueCursor() {
		
		return continueCursor.get();
		
	}
	
	/**
	 * Sets the cursor for use with future continuation requests.
	 * @param value The cursor for use with future continuation requests.
	 */
	public void setContinueCursor(String value) {
		
		continueCursor.set(value);
		
	}
	
	/**
	 * Gets the resource entries returned in the most recent folder list or
	 * search response.
	 * @return A vector of <code>FileMetadata</code> elements.
	 */
	public Vector getEntries() {
	
		return entries;
	
	}
	
	/**
	 * Gets the categories of files to filter results for when performing a
	 * file search.
	 * @return A comma separated list of file categories to filter on.
	 */
	public String getFileCategories() { 
	
		return fileCategories.get(); 
	
	}
	
	/**
	 * Sets the categories of files to filter results for when performing a
	 * file search.
	 * @param value A comma separated list of file categories to filter on.
	 */
	public void setFileCategories(String value) {
	
		fileCategories.set(value);
		
	}

	/**
	 * Gets the file extensions to filter results for when performing a
	 * file search.
	 * @return A comma separated list of file extensions to filter on.
	 */
	public String getFileExtensions() { 
	
		return fileExtensions.get(); 
	
	}
	
	/**
	 * Sets the file extensions to filter results for when performing a
	 * file search.
	 * @param value A comma separated list of file extensions to filter on.
	 */
	public void setFileExtensions(String value) {

		fileExtensions.set(value);
		
	}

	/**
	 * Gets the file status to search for.
	 * @return The search mode (0 active files, 1 deleted files).
	 */
	public int getSearchMode() { 
	
		return searchMode; 
	
	}
	
	/**
	 * Sets the file status to search for.
	 * @param mode The search mode (0 active files, 1 deleted files).
	 */
	public void setSearchMode(int mode) {
	
		if (mode < 0 || mode > 1) {
			
			throw new DropboxException(202,
				"SearchMode must be set to 0 or 1.");
			
		}
		searchMode = mode; 
		
	}
	
	/**
	 * Gets the cursor for use with future search continuation requests.
	 * @return The cursor for use with future search continuation requests.
	 */
	public String getSearchCursor() { 
	
		return searchCursor.get(); 
	
	}
	
	/**
	 * Sets the cursor for use with future search continuation requests.
	 * @param value The cursor for use with future search continuation requests.
	 */
	public void setSearchCursor(String value) {
	
		searchCursor.set(value);
		
	}
	
	/**
	 * Gets whether or not search will only return matches on filenames
	 * rather than entire paths.
	 * @return true if only filenames (excluding the path) should
	 * be searched; false otherwise.
	 */
	public boolean isSearchFilenameOnly() { 
	
		return searchFilenameOnly; 
	
	}
	
	/**
	 * Sets whether or not search will only return matches on filenames
	 * rather than entire paths.
	 * @param value Whether or not search will only return matches on filenames
	 * rather than entire paths.
	 */
	public void setSearchFilenameOnly(boolean value) {
	
		searchFilenameOnly = value; 
		
	}
	
	/**
	 * Gets the pagination cursor to use when retrieving a list of
	 * shared links.
	 * @return The pagination cursor to use when retrieving a list of
	 * shared links.
	 */
	public String getSharedLinkCursor() { 
	
		return sharedLinkCursor.get(); 
	
	}
	
	/**
	 * Sets the pagination cursor to use when retrieving a list of
	 * shared links.
	 * @param value The pagination cursor to use when retrieving a list of
	 * shared links.
	 */
	public void setSharedLinkCursor(String value) {
	
		sharedLinkCursor.set(value); 
		
	}
	
	/**
	 * Gets the results of the most recent list shared links response.
	 * @return A Vector of <code>SharedLinkInfo</code> elements.
	 */
	public Vector getSharedLinks() {
	
		return sharedLinks;
	
	}
	
	/**
	 * Gets the image format for file thumbnails.
	 * @return The image format (0 jpeg, 1 png).
	 */
	public int getThumbnailFormat() {
	
		return thumbnailFormat;
	
	}
	
	/**
	 * Sets the image format for file thumbnails.
	 * @param format The image format (0 jpeg, 1 png).
	 */
	public void setThumbnailFormat(int format) {
	
		if (format < 0 || format > 1) {
			
			throw new DropboxException(202,
				"ThumbnailFormat must be set to 0 or 1");
			
		}
		thumbnailFormat = format;
	
	}
	
	/**
	 * Gets the behavior for thumbnail resizing.
	 * @return The thumbnail resizing mode 
	 * (0 strict, 1 best fit, 2 fit one, best fit).
	 */
	public int getThumbnailMode() {
	
		return thumbnailMode;
	
	}
	
	/**
	 * Sets the behavior for thumbnail resizing.
	 * @param mode The thumbnail resizing mode 
	 * (0 strict, 1 best fit, 2 fit one, best fit).
	 */
	public void setThumbnailMode(int mode) {
	
		if (mode < 0 || mode > 2) {
			
			throw new DropboxException(202,
				"ThumbnailMode must be set to 0, 1, or 2.");
			
		}
		thumbnailMode = mode;
		
	}
	
	/**
	 * Gets the resolution for thumbnails created from the file.
	 * @return The width and height of the thumbnail.
	 */
	public int getThumbnailSize() {
	
		return thumbnailSize;
	
	}
	
	/**
	 * Sets the resolution for thumbnails created from the file.
	 * @param size The width and height of the thumbnail.
	 */
	public void setThumbnailSize(int size) {
	
		// Sizes 0-8 map to the dimension strings in writeThumbnailSize.
		if (size < 0 || size > 8) {
			
			throw new DropboxException(202,
				"ThumbnailSize must be set to a value in the range 0-8" +
				" (inclusive).");
			
		}
		thumbnailSize = size;
	
	}
	
	/**
	 * Gets the upload session Id to use when saving a file in chunks.
	 * @return The upload session Id.
	 */
	public String getUploadSessionId() {
		
		return uploadSessionId.get();
		
	}
	
	/**
	 * Sets the upload session Id to use when saving a file in chunks.
	 * @param value The upload session Id.
	 */
	public void setUploadSessionId(String value) {
		
		uploadSessionId.set(value);
			
	}
	
	/** Resets the client and its properties. */
	@Override
	public void reset() {
		
		super.reset();
		resetState();
		
	}
	
	/**
	 * Resolves a property path and returns or sets the property value.
	 * @param reader The property path reader.
	 * @return The property value if getting; otherwise, an empty string.
	 */
	@Override
	protected String accessProperty(ArgumentReader reader) 
		throws DropboxException {
		
		// Account values are read-only. A set request does not match these branches and falls
		// through to the base class.
		if (reader.isNamed("AccountHomeNamespace") && 
			reader.isGet()) {
			
			return accountInfo.getHomeNamespaceId();
			
		}
		else if (reader.isNamed("AccountHomePath") && 
			reader.isGet()) {
			
			return accountInfo.getHomePath();
			
		}
		else if (reader.isNamed("AccountRootNamespace") && 
			reader.isGet()) {
		
			return accountInfo.getRootNamespaceId();
			
		}
		else if (reader.isNamed("AllowCopySharedFolders")) {
			
			if (reader.isGet()) {
			
				// Boolean properties read back as "True" or "False".
				return (allowCopySharedFolders ? "True" : "False");
				
			}
			else {
				
				allowCopySharedFolders = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("AllowFolderDownloads")) {
			
			if (reader.isGet()) {
			
				return (allowFolderDownloads ? "True" : "False");
				
			}
			else {
				
				allowFolderDownloads = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("AllowOwnershipTransfers")) {
			
			if (reader.isGet()) {
			
				return (allowOwnershipTransfers ? "True" : "False");
				
			}
			else {
				
				allowOwnershipTransfers = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("ClientModifiedTime")) {
			
			if (reader.isGet()) {
			
				return clientModifiedTime.get();
				
			}
			else {
				
				clientModifiedTime.set(reader.getString());
				
			}
			
		}
		else if (reader.isNamed("CreateLinkExpiration")) {
			
			if (reader.isGet()) {
			
				return createLinkExpiration.get();
				
			}
			else {
				
				createLinkExpiration.set(reader.getString());
				
			}
			
		}
		else if (reader.isNamed("CreateLinkPassword")) {
			
			if (reader.isGet()) {
			
				return createLinkPassword.get();
				
			}
			else {
				
				createLinkPassword.set(reader.getString());
				
			}
			
		}
		else if (reader.isNamed("CreateLinkVisibility")) {
			
			if (reader.isGet()) {
			
				return "" + getCreateLinkVisibility();
				
			}
			else {
				
				setCreateLinkVisibility(reader.getInt());
				
			}
			
		}
		else if (reader.isNamed("DateFormat")) {
			
			if (reader.isGet()) {
			
				return dateFormat.get();
				
			}
			else {
				
				dateFormat.set(reader.getString());
				
			}
			
		}
		else if (reader.isNamed("IfRevision")) {
			
			if (reader.isGet()) {
			
				return getIfRevision();
				
			}
			else {
				
				setIfRevision(reader.getString());				
				
			}
			
		}
		else if (reader.isNamed("IncludeDeleted")) {
			
			if (reader.isGet()) {
			
				return (includeDeleted ? "True" : "False");
				
			}
			else {
				
				includeDeleted = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("IncludeMounted")) {
			
			if (reader.isGet()) {
			
				return (includeMounted ? "True" : "False");
				
			}
			else {
				
				includeMounted = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("ListRevisionsMode")) {
			
			if (reader.isGet()) {
			
				return "" + getListRevisionsMode();
				
			}
			else {
				
				setListRevisionsMode(reader.getInt());
				
			}
			
		}
		else if (reader.isNamed("MaxResults")) {
			
			if (reader.isGet()) {
			
				return "" + getMaxResults();
				
			}
			else {
				
				setMaxResults(reader.getInt());
				
			}
			
		}
		else if (reader.isNamed("MaxRevisionResults")) {
			
			if (reader.isGet()) {
			
				return "" + getMaxRevisionResults();
				
			}
			else {
				
				setMaxRevisionResults(reader.getInt());
				
			}
			
		}
		else if (reader.isNamed("MaxSearchResults")) {
			
			if (reader.isGet()) {
			
				return "" + getMaxSearchResults();
				
			}
			else {
				
				setMaxSearchResults(reader.getInt());
				
			}
			
		}
		else if (reader.isNamed("MuteFileUploads")) {
			
			if (reader.isGet()) {
			
				return (muteFileUploads ? "True" : "False");
				
			}
			else {
				
				muteFileUploads = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("PermanentlyDelete")) {
			
			if (reader.isGet()) {
			
				return (permanentlyDelete ? "True" : "False");
				
			}
			else {
				
				permanentlyDelete = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("RecurseSubfolders")) {
			
			if (reader.isGet()) {
			
				return (recurseSubfolders ? "True" : "False");
				
			}
			else {
				
				recurseSubfolders = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("RenameIfExists")) {
			
			if (reader.isGet()) {
			
				return (isRenameIfExists() ? "True" : "False");
				
			}
			else {
				
				setRenameIfExists(reader.getBool());
				
			}
			
		}
		else if (reader.isNamed("ThumbnailFormat")) {
			
			if (reader.isGet()) {
			
				return "" + getThumbnailFormat();
				
			}
			else {
				
				setThumbnailFormat(reader.getInt());
				
			}
			
		}
		else if (reader.isNamed("ThumbnailMode")) {
			
			if (reader.isGet()) {
			
				return "" + getThumbnailMode();
				
			}
			else {
				
				setThumbnailMode(reader.getInt());
				
			}
			
		}
		else if (reader.isNamed("ThumbnailSize")) {
			
			if (reader.isGet()) {
			
				return "" + getThumbnailSize();
				
			}
			else {
				
				setThumbnailSize(reader.getInt());
				
			}
			
		}
		else {
			
			return super.accessProperty(reader);
			
		}
		
		// A successful set returns an empty string.
		return "";
		
	}
	
	/**
	 * Adds a name/value pair to the Headers collection.
	 * @param name A name.
	 * @param value A value.
	 */
	public void addHeader(String name, String value) {
		
		addPair(headers, name, value, false);
		
	}
	
	/**
	 * Creates a copy of a file or folder.
	 * @param fromResource The original file or folder resource.
	 * @param toResourcePath The path where the copy will be created.
	 * @return The Id of the new resource.
	 */
	public String copyFile(String fromResource, String toResourcePath) {
		
		TextBuffer fromPath = new TextBuffer();
		TextBuffer toPath = new TextBuffer();
		
		// The source may be a plain path or a namespace Id but not a namespace path.
		validatePath("FromResource", fromResource, true, 
			false, true, false, false, 
			fromPath);
		// The destination accepts a bare namespace Id only when RenameIfExists is set.
		validatePath("ToResourcePath", toResourcePath, true, 
			true, renameIfExists, false, false, 
			toPath);
		copyOrMoveResource(fromPath.get(), toPath.get(), true);
		selectJson("/json/metadata/id");
		
		return jsonText();
		
	}
	
	/**
	 * Creates a new folder at the specified path.
	 * @param path The path where the new folder will be created.
	 * @return The Id of the new folder.
	 */
	public String createFolder(String path) {
		
		TextBuffer folderPath = new TextBuffer();
		
		validatePath("NewFolderPath", path, true, 
			true, false, false, false, 
			folderPath);
		// A namespace path is rewritten to a plain path before the folder is created.
		resolveNamespacePath(folderPath);
		startJson();
		json.beginObject();
		writeText("path", folderPath.get());
		writeBool("autorename", renameIfExists);
		json.endObject();
		sendRequest("https://api.dropboxapi.com/2/files/create_folder_v2", 
			2, json.toJson());
		selectJson("/json/metadata/id");
		
		return jsonText();
		
	}
	
	/**
	 * Creates a shared link for the specified file or folder resource.
	 * @param resource The file or folder resource for which to create
	 * a shared link.
	 * @return The URL of the newly created shared link.
	 */
	public String createSharedLink(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("Resource", resource, true, 
			true, true, false, false, path);
		// Password visibility (2) requires a password before the request is built.
		if (createLinkVisibility == 2 &&
			createLinkPassword.length() == 0) {
			
			throw new DropboxException(202, 
				"Must set CreateLinkPassword before calling this method" +
				" when CreateLinkVisibility is set to 2.");
			
		}
		startJson();
		json.beginObject();
		writeText("path", path.get());
		json.key("settings");
		json.beginObject();
		// The path buffer is reused to hold the visibility text after "path" has already been
		// written.
		writeLinkVisibility(createLinkVisibility, path);
		writeText("requested_visibility", path.get());
		// The password is sent only with visibility 2; other levels send an empty value.
		path.set(createLinkVisibility == 2 ? 
			createLinkPassword.get() : "");
		writeTextIf("link_password", path.get(), 2);
		writeTextIf("expires", createLinkExpiration.get(), 2);
		json.endObject();
		json.endObject();
		sendRequest("https://api.dropboxapi.com/2/sharing/create_shared_link_with_settings", 
			2, json.toJson());
		selectJson("/json/url");
		
		return jsonText();
		
	}
	
	/**
	 * Deletes the file or folder at the specified path.
	 * @param resource The file or folder resource.
	 */
	public void deleteFile(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("Resource", resource, true, 
			true, true, false, false, path);
		startJson();
		json.beginObject();
		writeText("path", path.get());
		writeTextIf("parent_rev", ifRevision.get().replaceFirst("^rev:", ""), 2);
		json.endObject();
		sendRequest(permanentlyDelete ? 
			"https://api.dropboxapi.com/2/files/permanently_delete" :
			"https://api.dropboxapi.com/2/files/delete_v2",
			2, json.toJson());
		
	}
	
	/**
	 * Downloads a file or folder.
	 * @param resource The file or folder resource of which to download
	 * the contents.
	 */
	public void downloadFile(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("Resource", resource, true, 
			true, true, true, false, path);
		
		FileMetadata resourceInfo = new FileMetadata();
		
		loadMetadata(path.get(), resourceInfo);
		boolean isFolder = 
			(resourceInfo.getType() == 1);
		// Folder downloads are refused unless AllowFolderDownloads is set, which is checked after
		// the metadata lookup.
		if (isFolder && !allowFolderDownloads) {
			
			throw new DropboxException(607,
				"The AllowDownloadFolders configuration setting" +
				" must be enabled before attempting to download" +
				" a folder resource.");
			
		}
		// Export applies only to files whose metadata names an export format.
		boolean isExportEntry = (!isFolder &&
			textLength(resourceInfo.getExportAs()) > 0);
		startJson();
		json.beginObject();
		writeText("path", path.get());
		// Thumbnail arguments are written only for files in thumbnail mode (1).
		if (!isFolder && downloadType == 1) {
			
			writeThumbnailFormat(thumbnailFormat, path);
			writeText("format", path.get());
			writeThumbnailMode(thumbnailMode, path);
			writeText("mode", path.get());
			writeThumbnailSize(thumbnailSize, path);
			writeText("size", path.get());
			
		}
		json.endObject();
		addQueryParam("arg", json.toJson());
		// Folders are always fetched as a zip regardless of DownloadType.
		if (isFolder) {
			
			//returns a folder as zip
			executeContentRequest("https://content.dropboxapi.com/2/files/download_zip",
				false);
			
		}
		else {
			//append the export extension to the local file name if missing
			if (isExportEntry &&
				localFile.length() > 0 &&
				outputStream == null) {
				
				TextBuffer ext = new TextBuffer();
				TextBuffer filenameExt = new TextBuffer();
				
				ext.set(".");
				ext.append(resourceInfo.getExportAs());
				ext.toLower();
				filenameExt.set(localFile.get());
				filenameExt.toLower();
				//determine whether to append an extension for the export
				if (!filenameExt.endsWith(ext.get())) {
					
					localFile.append(".");
					localFile.append(resourceInfo.getExportAs());
					updateLocalFile(localFile);
					
				}
				
			}
			switch (downloadType) {
				
				case 0:
					
					// Plain downloads go to memory, while exports do not.
					executeContentRequest(isExportEntry ?
						"https://content.dropboxapi.com/2/files/export" :
						"https://content.dropboxapi.com/2/files/download",
						!isExportEntry);
					break;
					
				case 1:
					
					executeContentRequest("https://content.dropboxapi.com/2/files/get_thumbnail", false);
					break;
					
				case 2:
					
					executeContentRequest("https://content.dropboxapi.com/2/files/get_preview", false);
					break;
					
			}
		}
		
	}
	
	/** Refreshes the metadata for the authenticated user's account. */
	public void refreshAccountInfo() {
		
		try {
			
			// Query parameters are kept across both requests and released in the finally block.
			keepQueryParams = true;
			clearQueryParams();
			accountInfo.reset();
			// The flag is cleared after every request, so it must be set again before the second
			// call.
			contentTypeCleared = true;
			sendRequest("https://api.dropboxapi.com/2/users/get_current_account", 
				2, "");
			parseAccountInfo(accountInfo);
			contentTypeCleared = true;
			sendRequest("https://api.dropboxapi.com/2/users/get_space_usage", 
				2, "");
			parseSpaceUsage(accountInfo);
			
		}
		finally {
			
			keepQueryParams = false;
			
		}
		
	}
	
	/**
	 * Gets the most recent cursor for the folder's contents and stores it
	 * in NextChangeMarker.
	 * @param resource The folder for which to obtain a cursor.
	 */
	public void getLatestFolderCursor(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("FolderResource", resource, true, 
			true, true, false, true, path);
		
		TextBuffer url = new TextBuffer();
		
		url.set("https://api.dropboxapi.com/2/files/list_folder");
		url.append("/get_latest_cursor");
		startJson();
		json.beginObject();
		writeText("path", path.get());
		writeBool("recursive", recurseSubfolders);
		writeBool("include_deleted", includeDeleted);
		writeBool("include_mounted_folders", includeMounted);
		if (maxResults > 0) {
			
			writeInt("limit", maxResults);
			
		}
		json.endObject();
		sendRequest(url.get(), 2, json.toJson());
		// An absent cursor leaves NextChangeMarker empty, which also leaves FolderCursor
		// untouched.
		setNextChangeMarker((findJson("/json/cursor") ? jsonText() : ""));
		
	}
	
	/**
	 * Gets the metadata for a resource.
	 * @param resource The file or folder whose details are to be retrieved.
	 */
	public void getFileMetadata(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("Resource", resource, true, 
			true, true, true, false, path);
		
		FileMetadata fileInfo = new FileMetadata();
		
		fetchMetadata(path.get(), fileInfo);
		// A single metadata lookup replaces the cached entries, so later downloads can reuse it.
		entries.clear();
		entries.add(fileInfo);
		onResourceInfo(fileInfo.getId(),
			fileInfo.getName(),
			fileInfo.getPathLower(),
			fileInfo.getType(),
			fileInfo.getServerModified(),
			fileInfo.getSize(),
			fileInfo.getAccess(),
			fileInfo.getRevision(),
			fileInfo.getContentHash(),
			fileInfo.isDeleted());
			
	}
	
	/**
	 * Returns a folder's contents.
	 * @param resource The folder to list.
	 */
	public void listFolder(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("FolderResource", resource, true, 
			true, true, false, true, path);
		sendListRequest(0, path.get(), "");
		
	}
	
	/**
	 * Returns the next set of results for the folder listing.
	 * @param resource The folder to list.
	 */
	public void listFolderContinue(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("FolderResource", resource, true, 
			true, true, false, true, path);
		sendListRequest(1, path.get(), "");
		
	}
	
	/**
	 * Returns revisions for a file.
	 * @param resource The file resource of which to obtain revisions.
	 */
	public void listRevisions(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("FileResource", resource, true, 
			true, true, false, false, path);
		sendListRequest(2, path.get(), "");
		
	}
	
	/**
	 * Gets a list of shared links for a specified path.
	 * @param resource The file or folder resource with which to list
	 * shared links; may be empty.
	 */
	public void listSharedLinks(String resource) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("Resource", resource, true, 
			true, true, false, true, 
			path);
		startJson();
		//continue from the cursor if one is set
		if (sharedLinkCursor.length() > 0) {
			
			json.beginObject();
			writeText("cursor", sharedLinkCursor.get());
			json.endObject();
			
		}
		else {
			//listing depends on whether or not to filter on path
			if (path.length() > 0) {
				
				json.beginObject();
				writeText("path", path.get());
				json.endObject();
				
			}
			else {
				
				// Listing all links sends no body, so the JSON content type is dropped.
				contentTypeCleared = true;
				
			}
			
		}		
		sendRequest("https://api.dropboxapi.com/2/sharing/list_shared_links", 
			2, json.toJson());
		// Links accumulate only when appending is on and the request continued from a cursor.
		if (!appendResults || sharedLinkCursor.length() == 0) {
			
			sharedLinks.clear();
			
		}
		parseSharedLinks();
		// The cursor is kept only while more pages remain; otherwise it is emptied.
		setSharedLinkCursor((findJson("/json/has_more") && jsonBool() &&
			findJson("/json/cursor") ? jsonText() : ""));
		
	}
	
	/**
	 * Moves a file or folder to a different location in the user's
	 * Dropbox.
	 * @param fromResource The original file or folder resource.
	 * @param toResourcePath The path where the resource will be moved.
	 */
	public void moveFile(String fromResource, String toResourcePath) {
		
		TextBuffer fromPath = new TextBuffer();
		TextBuffer toPath = new TextBuffer();
		
		validatePath("FromResource", fromResource, true, 
			false, true, false, false, 
			fromPath);
		validatePath("ToResourcePath", toResourcePath, true, 
			true, renameIfExists, false, false, 
			toPath);
		copyOrMoveResource(fromPath.get(), toPath.get(), false);
		
	}
	
	/**
	 * Restores a deleted or previously-revised file to the specified revision.
	 * @param revisionId The Revision Id of the version to restore.
	 * @param resourcePath The path where the deleted or older version will
	 * be restored.
	 * @return The Id of the restored resource.
	 */
	public String restoreFile(String revisionId, String resourcePath) {
		
		TextBuffer id = new TextBuffer();
		TextBuffer path = new TextBuffer();
		
		// Only revision Ids are accepted here, since plain paths and both namespace forms are
		// disallowed.
		validatePath("Revision", revisionId, false, 
			false, false, true, false, id);
		// The restore target must be a plain path; namespace forms are rejected.
		validatePath("ToResourcePath", resourcePath, true, 
			false, false, false, false, path);
		//extract the non-prefixed Id value
		id.removeStart(4);
		startJson();
		json.beginObject();
		writeText("rev", id.get());
		writeText("path", path.get());
		json.endObject();
		sendRequest("https://api.dropboxapi.com/2/files/restore", 
			2, json.toJson());
		selectJson("/json/id");
		
		return jsonText();
		
	}
	
	/**
	 * Removes a shared link.
	 * @param url The shared link to be removed.
	 */
	public void revokeSharedLink(String url) {
		
		requireValue(url, "Invalid value provided for SharedLink.");
		startJson();
		json.beginObject();
		writeText("url", url);
		json.endObject();  
		sendTextRequest("https://api.dropboxapi.com/2/sharing/revoke_shared_link",
			2, json.toJson(), false);
		
	}
	

	/**
	 * Searches for files and folders matching the search terms.
	 * @param rootPath The path to search.
	 * @param searchText The text string to match for the search.
	 */
	public void search(String rootPath, String searchText) {
		
		TextBuffer path = new TextBuffer();
		
		validatePath("FolderResource", rootPath, true, 
			true, true, false, true, path);
		sendListRequest(3, path.get(), searchText);
		
	}
	
	/**
	 * Calls any HTTP endpoint exposed by the Dropbox APIv2, bypassing any higher level abstractions.
	 * @param httpMethod The HTTP method to use when invoking the endpoint (GET, or POST).
	 * @param endpointPath The path of the endpoint, which will be combined with the base url:
	 * "https://api.dropboxapi.com/2".
	 * @param postData The post data to use when invoking the endpoint.
	 */
	public void callEndpoint(String httpMethod, String endpointPath, String postData) {
		
		int requestType = parseHttpMethod(httpMethod, 
			2);
		
		// Only GET (1) and POST (2) are allowed, with POST as the default passed to the parser.
		if (requestType != 1 &&
			requestType != 2) {
			
			throw new DropboxException(202, 
				"HttpMethod must be GET or POST.");
			
		}
		if (textLength(endpointPath) == 0) {
			
			throw new DropboxException(202,
				"RequestPath must not be empty.");
			
		}
		TextBuffer requestUrl = new TextBuffer();
		
		requestUrl.set("https://api.dropboxapi.com/2");
		// Slashes are joined so either form works, e.g. "files/x" and "/files/x" both give
		// ".../2/files/x". The empty check above keeps charAt in range.
		if (endpointPath.charAt(0) != '/') {
			
			requestUrl.appendChar('/');
			
		}
		requestUrl.append(endpointPath);
		// A call without a body sends no content type.
		if (textLength(postData) == 0) {
			
			contentTypeCleared = true;
			
		}
		prepareTransfer(false, -1L, false);
		//invoke the endpoint
		sendTextRequest(requestUrl.get(), requestType, postData, false);
		//store any returned data
		storeResponseData(uploadBytes, false);
		//process a returned JSON body
		if (hasJsonResponse()) {
			
			TextBuffer responseText = new TextBuffer();
			
			readResponseText(responseText);
			parseResponse(responseText);
			
		}
		
	}
	
	/**
	 * Saves a file to a folder in the user's Dropbox account.
	 * @param resourcePath The destination path for the file.
	 * @return The Id of the saved resource.
	 */
	public String saveFile(String resourcePath) {
		
		TextBuffer writeMode = new TextBuffer();
		
		// Write mode precedence: a set IfRevision means "update", otherwise overwrite applies only
		// when RenameIfExists is off, otherwise "add".
		if (ifRevision.length() > 0) {
			
			writeMode.set("update");
			
		}
		else if (!renameIfExists &&
			overwrite) {
			
			writeMode.set("overwrite");
			
		}
		else {
			
			writeMode.set("add");
			
		}
		TextBuffer path = new TextBuffer();
		
		// A bare namespace Id is accepted as the destination only for update or overwrite modes.
		validatePath("NewFileResource", resourcePath, true, 
			true, !writeMode.equalsText("add"), false, false, 
			path);
		uploadFile(path.get(), writeMode.get());
		selectJson("/json/id");
		
		return jsonText();
		
	}
	
	/**
	 * Waits for a change in a folder's contents that matches a cursor tag.
	 * @param timeout Seconds to wait before a timeout occurs 
	 * (in the range 30-480 inclusive).
	 * @return true if a change has occurred; false otherwise.
	 */
	public boolean waitForChanges(int timeout) {
		
		if (timeout < 30 || timeout > 480) {
			
			throw new DropboxException(202, 
				"Timeout must be a value in the range 30-480 (inclusive).");
			
		}
		// The long poll needs a cursor, which getLatestFolderCursor or a complete listing stores
		// in NextChangeMarker.
		if (nextChangeMarker.length() == 0) {
			
			throw new DropboxException(202,
				"NextChangeMarker must be populated before calling this method.");
			
		}
		startJson();
		json.beginObject();
		writeText("cursor", nextChangeMarker.get());
		writeInt("timeout", timeout);
		json.endObject();
		int socketWait = 0;
		int socketTimeout = getTimeout();
		try {
			
			// The socket timeout is the server wait plus 90 seconds, so the connection outlasts
			// the long poll (e.g. 480 gives 570). The caller's timeout is restored in the finally
			// block.
			setTimeout(timeout + 90);
			// This flag makes sendDataRequest send the long-poll request with an empty
			// authorization. The flag is reset by clearRequestState after the request.
			longPollActive = true;
			sendRequest("https://notify.dropboxapi.com/2/files/list_folder/longpoll",
				2, json.toJson());
			
			// True only when the response carries "changes" set to true. A missing field counts as
			// no change.
			return findJson("/json/changes") && jsonBool();			
			
		}
		finally {
			
			setTimeout(socketTimeout); //restore timeout
			
		}
		
	}
	
	/**
	 * Prepares a text buffer containing the REST arguments for the given commit info.
	 * @param destinationPath The path where the resource will be saved.
	 * @param writeMode The write mode for the save operation.
	 * @param uploadSessionSize A positive value to finish an upload session; otherwise 0.
	 * @param result A buffer that will be populated with the commit info parameters.
	 */	
	private void commitUploadSession(String destinationPath, String writeMode, long uploadSessionSize, TextBuffer result) {
				
		startJson();
		json.beginObject();
		//apply resumable upload commit info, if applicable
		if (uploadSessionSize > 0 &&
			chunkedUpload) {
			
			// Finishing a session without its Id is rejected before any JSON is sent.
			if (uploadSessionId.length() == 0) {
				
				throw new DropboxException(508, 
					"UploadSessionId must be set before attempting to commit" +
					" a resumable upload.");
				
			}
			json.key("cursor");
			json.beginObject();
			writeText("session_id", uploadSessionId.get());
			// The offset is the total number of bytes already sent in the session.
			writeLong("offset", uploadSessionSize);
			json.endObject();
			json.key("commit");
			json.beginObject();
			
		}
		writeText("path", destinationPath);
		// Update mode is written as an object carrying the expected revision. Other modes are
		// written as a plain string.
		if (compareIgnoreCase(writeMode, 
			"update") == 0) {
			
			json.key("mode");
			json.beginObject();			
			writeText(".tag", writeMode);
			writeText("update", ifRevision.get().replaceFirst("^rev:", ""));
			json.endObject();
			
		}
		else {
			
			writeText("mode", writeMode);
			
		}		
		writeBool("autorename", renameIfExists);
		// ClientModifiedTime is converted from DateFormat into the ISO pattern. If either value is
		// empty, it is passed through unchanged.
		writeTextIf("client_modified", 
			formatTemplate(clientModifiedTime.get(), dateFormat.get(), "yyyy-MM-dd'T'HH:mm:ss'Z'"),
			2);
		writeBool("mute", muteFileUploads);
		json.endObject();
		// This closes the nested "commit" object opened only in the session case; the two
		// conditions must stay identical.
		if (uploadSessionSize > 0 &&
			chunkedUpload) {
			
			json.endObject();
			
		}
		result.set(json.toJson());		
		
	}
	
	/**
	 * Validates a path or Id value and prepares the sanitized value using the provided parameters.
	 * @param parameterLabel The parameter label to use in the resulting error message.
	 * @param parameterValue The parameter value to validate and prepare.
	 * @param allowPath Whether or not a plain path is accepted.
	 * @param allowNamespacePath Whether or not a namespace path (id:namespaceId/path) is accepted as-is.
	 * @param allowNamespaceId Whether or not a namespace Id (id:namespaceId) is accepted as-is.
	 * @param allowRevisionId Whether or not a revision Id is accepted as-is.
	 * @param allowEmpty Whether or not an empty value is accepted.
	 * @param result A buffer to receive the prepared value.
	 */
	private void validatePath(String parameterLabel, String parameterValue, boolean allowPath,
		boolean allowNamespacePath, boolean allowNamespaceId, boolean allowRevisionId, 
		boolean allowEmpty, TextBuffer result) {
		
		TextBuffer value = new TextBuffer();
		
		value.set(parameterValue);
		//trim the final slash
		if (value.length() > 0 &&
			value.charAt(value.length() - 1) == '/') {
			
			value.slice(0, value.length() - 1);
			
		}
		//values accepted as-is
		if ((allowEmpty &&
			value.length() == 0) ||
			(allowNamespacePath &&
			isNamespacePath(value.get())) ||
			(allowNamespaceId &&
			isNamespaceId(value.get())) ||
			(allowRevisionId &&
			isRevisionId(value.get()))) {
			
			result.set(value.get());
			return;
			
		}
		//ensure the value begins with a forward slash and is otherwise valid
		if (allowPath &&
			value.length() > 0) {
			
			// A relative value gets a leading slash, e.g. "docs/a.txt" becomes "/docs/a.txt".
			if (value.charAt(0) != '/') {
				
				result.set("/");
				
			}
			result.append(value.get());
			if (isValidFolderPath(result.get())) {
				
				return;
				
			}
			// The result is emptied before the exception, so a caller never sees a half-built
			// value.
			result.clear();
			
		}
		//value is invalid
		value.setFormat("Invalid value \"%s\" provided for the '%s' parameter.", parameterValue, parameterLabel);
		throw new DropboxException(604, value.get());
		
	}
	
	/**
	 * Performs a server-side copy or move for the specified object.
	 * @param fromResourcePath The Dropbox path of the object to copy or move.
	 * @param toResourcePath The Dropbox path where the object will be copied or moved.
	 * @param isCopy Whether or not to perform a copy; otherwise a move.
	 */
	private void copyOrMoveResource(String fromResourcePath, String toResourcePath, boolean isCopy) {
		
		startJson();
		json.beginObject();
		writeText("from_path", fromResourcePath);
		writeText("to_path", toResourcePath);
		writeBool("autorename", renameIfExists);
		writeBool((isCopy ? "allow_shared_folder" : "allow_ownership_transfer"), 
			(isCopy ? allowCopySharedFolders : allowOwnershipTransfers));
		json.endObject();
		sendRequest((isCopy ? "https://api.dropboxapi.com/2/files/copy_v2" :
			"https://api.dropboxapi.com/2/files/move_v2"), 2, json.toJson());		
		
	}
	
	/**
	 * Performs a download request against the content API.
	 * @param contentUrl The content API URL to which the download request will be sent.
	 * @param downloadToMemory Whether or not the file should be downloaded into memory.
	 */
	private void executeContentRequest(String contentUrl, boolean downloadToMemory) {
		
		TextBuffer oldHeaders = new TextBuffer();
		TextBuffer rangeHeaders = new TextBuffer();
		
		try {
			
			prepareDownload(downloadToMemory);
			oldHeaders.set(getOtherHeaders());
			//resume the download using a Range header
			if (startByte > 0L) {
				
				rangeHeaders.set(getOtherHeaders());
				// Existing extra headers must end with CRLF before the Range line is appended.
				if (rangeHeaders.length() > 0 &&
					!rangeHeaders.endsWith("\r\n")) {
					
					rangeHeaders.append("\r\n");
					
				}
				rangeHeaders.append("Range: bytes=");
				rangeHeaders.appendLong(startByte);
				rangeHeaders.append("-\r\n");
				setOtherHeaders(rangeHeaders.get());
				
			}
			//invoke the request
			contentTypeCleared = true;
			openDownload(downloadToMemory);
			sendTextRequest(contentUrl, 2, "", false);
			
		}
		finally {
			
			// Extra headers are restored in the finally block, so the Range line never leaks into
			// later requests.
			setOtherHeaders(oldHeaders.get());
			closeDownload();
			
		}
		//store the downloaded data
		storeResponseData(uploadBytes, downloadToMemory);
		
	}
	
	/**
	 * Locates an entry in the Entries cache by its Id, lowercase path or revision.
	 * @param caseInsensitivePath The value used to access the entry.
	 * @return The matching entry if located; otherwise null.
	 */
	private FileMetadata findEntry(String caseInsensitivePath) {
		
		if (textLength(caseInsensitivePath) == 0) {
			
			return null;
			
		}
		for (int i = 0; i < entries.size(); i++) {
			
			FileMetadata entry = 
				(FileMetadata)entries.get(i);
				
			// Id and revision match case-insensitively, but paths are compared exactly against the
			// lowercase path. A mixed-case path misses the cache and is fetched instead.
			if (compareIgnoreCase(caseInsensitivePath, entry.getId()) == 0 ||
				compareText(caseInsensitivePath, entry.getPathLower()) == 0 ||
				compareIgnoreCase(caseInsensitivePath, entry.getRevision()) == 0) {
			
				return entry;
				
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Loads metadata for the path into the resource information provided.
	 * @param path The requested path.
	 * @param fileInfo The resource information to populate.
	 */
	private void loadMetadata(String path, FileMetadata fileInfo) {
		
		FileMetadata entry = findEntry(path);
			
		// A cached entry from the last listing avoids a metadata request.
		if (entry != null) {
			
			fileInfo.copyFrom(entry);
			
		}
		else {
			
			fetchMetadata(path, fileInfo);
			
		}
		
	}
	
	/**
	 * Converts a date/time value from one format to another.
	 * @param value The date/time value to convert.
	 * @param pattern The format of the value.
	 * @param targetPattern The format to convert the value to.
	 * @return The converted value if all arguments are set; otherwise, the original value.
	 */
	private String formatTemplate(String value, String pattern, String targetPattern) {
		
		// The value is returned unchanged when any of the three texts is empty, so an unset
		// DateFormat disables conversion both ways.
		if (textLength(value) == 0 ||
			textLength(pattern) == 0 ||
			textLength(targetPattern) == 0) {
			
			return value;
			
		}
		
		return (new PathTemplate(value, pattern)).format(targetPattern);
		
	}
	
	/**
	 * Parses text representing a Dropbox account type.
	 * @param accountType The text to parse.
	 * @return 0 for basic, 1 for pro, 2 otherwise.
	 */
	private int parseAccountType(String accountType) {
		
		// Unknown account types map to 2.
		if (compareIgnoreCase(accountType, "basic") == 0) {
			
			return 0;
			
		}
		else if (compareIgnoreCase(accountType, "pro") == 0) {
			
			return 1;
			
		}
		
		return 2;
		
	}
	
	/**
	 * Parses text representing a link visibility level.
	 * @param linkVisibility The link visibility text to parse.
	 * @return The link visibility level (0-4).
	 */
	private int parseLinkVisibility(String linkVisibility) {
		
		if (compareIgnoreCase(linkVisibility, "public") 
			== 0) {
			
			return 0;
			
		}
		else if (compareIgnoreCase(linkVisibility, "team_only") 
			== 0) {
			
			return 1;
			
		}
		else if (compareIgnoreCase(linkVisibility, "password") 
			== 0) {
			
			return 2;
			
		}
		else if (compareIgnoreCase(linkVisibility, "team_and_password") 
			== 0) {
			
			return 3;
			
		}
		
		// Unknown visibility tags, such as shared_folder_only, map to 4.
		return 4;
		
	}	
	
	/**
	 * Writes the text corresponding to the specified link visibility.
	 * @param linkVisibility The link visibility level (0-4).
	 * @param visibilityText The buffer to hold the visibility text.
	 */
	private void writeLinkVisibility(int linkVisibility, TextBuffer visibilityText) {
		
		switch (linkVisibility) {
			
			case 1:
				visibilityText.set("team_only");
				break;
			case 2:
				visibilityText.set("password");
				break;
			case 3:
				visibilityText.set("team_and_password");
				break;
			case 4:
				visibilityText.set("shared_folder_only");
				break;
			// Unknown levels, including 0, produce "public".
			default:
				visibilityText.set("public");
			
		}
		
	}	
	
	/**
	 * Writes the text corresponding to the specified revision listing mode.
	 * @param revisionMode The revision listing mode (1 by path, 2 by Id).
	 * @param resolvedRevisionMode The buffer to hold the mode text.
	 */
	private void writeListRevisionsMode(int revisionMode, TextBuffer resolvedRevisionMode) {
		
		if (revisionMode == 1) {
			
			resolvedRevisionMode.set("path");
			
		}
		else if (revisionMode == 2) {
			
			resolvedRevisionMode.set("id");
			
		}
		else {
			
			throw new DropboxException(508, "Invalid list revisions mode.");
			
		}
		
	}

	/**
	 * Writes the text corresponding to the specified file status value used for searching.
	 * @param fileStatus The file status (1 deleted, otherwise active).
	 * @param resolvedFileStatus The buffer to hold the status text.
	 */
	private void writeFileStatus(int fileStatus, TextBuffer resolvedFileStatus) {
		
		if (fileStatus == 1) {
			
			resolvedFileStatus.set("deleted");
			
		}
		else {
			
			resolvedFileStatus.set("active");
			
		}
		
	}
	
	/**
	 * Returns metadata for a resource.
	 * @param path The path to the resource whose metadata is to be retrieved.
	 * @param fileInfo A buffer to receive the resource metadata.
	 */
	protected void fetchMetadata(String path, FileMetadata fileInfo) {
		
		startJson();
		json.beginObject();
		writeText("path", path);
		writeBool("include_deleted", includeDeleted);
		json.endObject();
		sendRequest("https://api.dropboxapi.com/2/files/get_metadata", 
			2, json.toJson());
		parseMetadata("/json", fileInfo);
		
	}
	
	/**
	 * Writes the REST argument representing the image format for a thumbnail.
	 * @param thumbnailFormat The image format for the thumbnail.
	 * @param resolvedThumbnailFormat A buffer to receive the image format.
	 */
	private void writeThumbnailFormat(int thumbnailFormat, TextBuffer resolvedThumbnailFormat) {
		
		if (thumbnailFormat == 1) {
			
			resolvedThumbnailFormat.set("png");
			
		}
		else {
			
			resolvedThumbnailFormat.set("jpeg");
			
		}
		
	}
	
	/**
	 * Writes the REST argument representing the resizing behavior for a thumbnail.
	 * @param thumbnailMode The thumbnail resizing mode.
	 * @param resolvedThumbnailMode A buffer to receive the behavior REST parameter value.
	 */
	private void writeThumbnailMode(int thumbnailMode, TextBuffer resolvedThumbnailMode) {
		
		switch(thumbnailMode) {
			
			case 2:
				resolvedThumbnailMode.set("fitone_bestfit");
				break;
			case 1:
				resolvedThumbnailMode.set("bestfit");
				break;
			default:
				resolvedThumbnailMode.set("strict");
			
		}
		
	}
	
	/**
	 * Writes the REST argument representing the image width/height of a thumbnail.
	 * @param thumbnailSize The thumbnail size (0-8).
	 * @param resolvedThumbnailSize A buffer to receive the image width/height.
	 */
	private void writeThumbnailSize(int thumbnailSize, TextBuffer resolvedThumbnailSize) {
		
		switch (thumbnailSize) {
			
			case 0:
				resolvedThumbnailSize.set("w32h32");
				break;
			case 2:
				resolvedThumbnailSize.set("w128h128");
				break;
			case 3:
				resolvedThumbnailSize.set("w256h256");
				break;
			case 4:
				resolvedThumbnailSize.set("w480h320");
				break;
			case 5:
				resolvedThumbnailSize.set("w640h480");
				break;
			case 6:
				resolvedThumbnailSize.set("w960h640");
				break;
			case 7:
				resolvedThumbnailSize.set("w1024h768");
				break;
			case 8:
				resolvedThumbnailSize.set("w2048h1536");
				break;
			default:
				resolvedThumbnailSize.set("w64h64");
				
		}
		
	}
	
	/**
	 * Indicates whether or not the provided parameter is a valid Dropbox
	 * folder path.
	 * @param path The path to test.
	 * @return true if the path is valid; false otherwise.
	 */
	private boolean isValidFolderPath(String path) {
		
		int length = textLength(path);
		
		// An empty path is valid. Otherwise the path must be longer than one character, start with
		// a slash, and contain no "id:", so "/" alone fails.
		return (length == 0 ||
			(length > 1 &&
			comparePrefix("/", path, 1) == 0 &&
			!path.contains("id:")));
		
	}
	
	/**
	 * Indicates whether or not the path is a namespace path (e.g., id:namespaceId/rest/of/path).
	 * @param path The path value to test.
	 * @return true if the path uses an Id-based namespace path component; otherwise false.
	 */
	private boolean isNamespacePath(String path) {
		
		// A namespace path is "id:" followed by at least one character and then a slash. The total
		// length must be over 6, e.g. "id:ab/c" qualifies, "id:/x" does not.
		return (textLength(path) > 6
			&& comparePrefix("id:", path, 3) == 0
			&& path.indexOf('/', 4) >= 4);
		
	}
	
	/**
	 * Indicates whether or not the specified path value is an Id-based namespace (e.g., id:namespaceId).
	 * @param path The path value to test.
	 * @return true if the value appears to be an Id-based namespace; otherwise false.
	 */
	private boolean isNamespaceId(String path) {
		
		// A namespace Id is "id:" plus at least one character with no slash at all, e.g. "id:abc".
		return (textLength(path) > 3
			&& comparePrefix("id:", path, 3) == 0
			&& path.indexOf('/') == -1);
		
	}
	
	/**
	 * Indicates whether or not the value contains a Dropbox revision Id.
	 * @param value The value to test.
	 * @return true if the value appears to be a Dropbox revision Id; otherwise false.
	 */
	private boolean isRevisionId(String value) {
		
		// A revision Id is "rev:" followed by at least one character; "rev:" alone is rejected.
		return (textLength(value) > 4
			&& comparePrefix("rev:", value, 4) == 0);
		
	}	
	
	/**
	 * Sends a list request specific to the provided list request type.
	 * @param listMode The type of list request to send (0 folder listing,
	 * 1 continued folder listing, 2 revisions, 3 search).
	 * @param resource The resource path.
	 * @param searchText The text string to match.
	 */
	private void sendListRequest(int listMode, String resource, String searchText) {
		
		TextBuffer requestUrl = new TextBuffer();
		TextBuffer parameterValue = new TextBuffer();
		boolean usingCursor = false;
		
		startJson();
		json.beginObject();
		switch (listMode) {
			
			case 0:
			case 1:
				
				TextBuffer cursor = new TextBuffer();
				
				if (listMode == 1) {
					
					// Continued listings use only ContinueCursor. With an empty cursor, the
					// request falls back to a fresh listing of the path.
					usingCursor = (continueCursor.length() > 0);
					cursor.appendBuffer(continueCursor);
					
				}
				else {
					
					// A plain listing continues from FolderCursor when one is set; otherwise it
					// continues from NextChangeMarker. So a populated NextChangeMarker turns
					// listFolder into a list_folder/continue call.
					usingCursor = (folderCursor.length() > 0);
					cursor.appendBuffer(usingCursor ?
						folderCursor :
						nextChangeMarker);
						
				}
				requestUrl.set("https://api.dropboxapi.com/2/files/list_folder");
				//continue where previous listing left off
				if (cursor.length() > 0) {
					
					requestUrl.append("/continue");
					writeText("cursor", cursor.get());
					
				}
				else {
					
					writeText("path", resource);
					writeBool("recursive", recurseSubfolders);
					writeBool("include_deleted", includeDeleted);
					writeBool("include_mounted_folders", includeMounted);
					// Limits of -1 are omitted, leaving the server default.
					if (maxResults > 0) {
						
						writeInt("limit", maxResults);
						
					}
					
				}
				break;
			case 2:
				
				// In auto mode (0), a bare namespace Id is listed by Id (2) and anything else by
				// path (1).
				int mode = (listRevisionsMode != 0 ?
					listRevisionsMode :
					(isNamespaceId(resource) ?
						2 :
						1));
						
				requestUrl.set("https://api.dropboxapi.com/2/files/list_revisions");
				// Only modes 1 and 2 reach here; any other value throws.
				writeListRevisionsMode(mode, parameterValue);
				writeText("path", resource);
				writeText("mode", parameterValue.get());
				if (maxRevisionResults > 0) {
					
					writeInt("limit", maxRevisionResults);
					
				}
				break;
			case 3:
				//continue previous search if appropriate
				if (searchCursor.length() > 0) {
					
					usingCursor = true;
					requestUrl.set("https://api.dropboxapi.com/2/files/search/continue_v2");
					writeText("cursor", searchCursor.get());
					
				}
				else {
					
					StringList values = new StringList();
					
					requestUrl.set("https://api.dropboxapi.com/2/files/search_v2");
					writeText("query", searchText);
					json.key("options");
					json.beginObject();
					writeTextIf("path", resource, 2);
					writeFileStatus(searchMode, parameterValue);
					writeText("file_status", parameterValue.get());
					writeBool("filename_only", searchFilenameOnly);
					// Comma separated filters are split into lists, e.g. "pdf,docx" becomes two
					// values.
					splitText(fileCategories.get(), ",", values);
					writeListIf("file_categories", values, 2);
					splitText(fileExtensions.get(), ",", values);
					writeListIf("file_extensions", values, 2);
					// A MaxSearchResults of -1 sends no max_results.
					if (maxSearchResults > 0) {
						
						writeInt("max_results", maxSearchResults);
						
					}
					json.endObject();
					
				}
				
		}
		json.endObject();
		//submit the request
		sendRequest(requestUrl.get(), 
			2, json.toJson());
		// Earlier entries are kept only when appending is on, this list mode matches the previous
		// call, and the request continued from a cursor. Any other request starts a fresh Entries
		// collection.
		if (!appendResults || lastListMode != listMode || usingCursor == false) {
			
			entries.clear();
			
		}
		parseEntries();
		//process results specific to the mode
		if (listMode != 2) {
			
			boolean hasMore = (findJson("/json/has_more") && jsonBool());
			
			switch (listMode) {
				
				case 0:					
					// FolderCursor is kept only while the server reports more pages. Once a
					// listing is complete, its cursor goes to NextChangeMarker instead (next
					// line). Both setters clear the other value, so at most one of them stays
					// populated.
					setFolderCursor((hasMore && findJson("/json/cursor") ? 
						jsonText() : ""));					
					// The final cursor of a complete listing becomes the marker for
					// waitForChanges. If the listing still has pages, the marker is emptied.
					setNextChangeMarker((hasMore == false && findJson("/json/cursor") ? 
						jsonText() : ""));					
					break;
				case 1:					
					setContinueCursor((hasMore && findJson("/json/cursor") ? 
						jsonText() : ""));					
					break;
				case 3:					
					setSearchCursor((hasMore && findJson("/json/cursor") ? 
						jsonText() : ""));					
					break;
					
			}
			
		}
		// This mode is recorded after parsing, so the next call can tell whether appending to
		// Entries is consistent.
		lastListMode = listMode;
		
	}
	
	/**
	 * Extracts and loads account information from the JSON body of an
	 * account details response into the provided account info object.
	 * @param info An account info object to receive the extracted details.
	 */
	private void parseAccountInfo(AccountInfo info) {
		//retrieve primary account details
		if (findJson("/json/country")) {
			
			info.setCountry(jsonText());
			
		}		
		if (findJson("/json/name/display_name")) {
			
			info.setDisplayName(jsonText());
			
		}
		if (findJson("/json/email")) {
			
			info.setEmail(jsonText());
			
		}
		if (findJson("/json/name/given_name")) {
			
			info.setGivenName(jsonText());
			
		}
		if (findJson("/json/root_info/home_path")) {
			
			info.setHomePath(jsonText());
			
		}
		if (findJson("/json/root_info/home_namespace_id")) {
			
			info.setHomeNamespaceId(jsonText());
			
		}
		if (findJson("/json/account_id")) {
			
			info.setAccountId(jsonText());
			
		}
		if (findJson("/json/name/surname")) {
			
			info.setSurname(jsonText());
			
		}
		if (findJson("/json/root_info/root_namespace_id")) {
			
			info.setRootNamespaceId(jsonText());
			
		}
		if (findJson("/json/team/id")) {
			
			info.setTeamId(jsonText());
			
		}
		if (findJson("/json/team_member_id")) {
			
			info.setTeamMemberId(jsonText());
			
		}
		if (findJson("/json/team/name")) {
			
			info.setTeamName(jsonText());
			
		}
		//set the account type
		if (findJson("/json/account_type/.tag")) {
			
			info.setAccountType(parseAccountType(jsonText()));
			
		}
		
	}
	
	/**
	 * Extracts and loads space usage information from the JSON body of a
	 * space usage response into the provided account info object.
	 * @param info An account info object to receive the extracted details.
	 */
	private void parseSpaceUsage(AccountInfo info) {
		//retrieve space usage information
		if (findJson("/json/used")) {
			
			info.setUsed(jsonLong());
			
		}
		// The allocation tag is read without a presence check. Any tag other than "individual"
		// takes the team branch.
		selectJson("/json/allocation/.tag");
		//set account space allocation information based on space context
		if (compareIgnoreCase("individual", jsonText()) == 0) {
			
			if (findJson("/json/allocation/allocated")) {
				
				info.setAllocated(jsonLong());
				
			}
			
		}
		else {
			
			if (findJson("/json/allocation/allocated")) {
				
				info.setTeamAllocated(jsonLong());
				
			}
			if (findJson("/json/allocation/used")) {
				
				info.setTeamUsed(jsonLong());
				
			}
			if (findJson("/json/allocation/user_within_team_space_allocated")) {
				
				info.setAllocated(jsonLong());
				
			}
			//assign team allocation to primary if necessary
			if (info.getAllocated() == 0L) {
				
				info.setAllocated(info.getTeamAllocated());
				
			}
			
		}
		
	}
	
	/**
	 * Extracts and loads file listing entries from the JSON body of a listing
	 * or search response into the entries vector.
	 */
	private void parseEntries() {
		
		TextBuffer jpath = new TextBuffer();
		// A true top-level is_deleted flag marks every parsed entry as deleted.
		boolean markAsDeleted = (findJson("/json/is_deleted") && jsonBool());
		boolean hasMatches = findJson("/json/matches");
		// Search responses nest metadata under "matches"; listings and revisions use "entries".
		// JSON indexes are 1-based.
		if (!hasMatches) selectJson("/json/entries");
		int itemCount = jsonCount();
		
		for (int i = 1; i <= itemCount; i++) {
			
			FileMetadata fileInfo = new FileMetadata();
			
			// Search paths go two levels deep, e.g. "/json/matches/[1]/metadata/metadata".
			jpath.setFormat((hasMatches ? "/json/matches/[%d]/metadata/metadata" :
				"/json/entries/[%d]"), i);
			parseMetadata(jpath.get(), fileInfo);
			//mark as deleted if appropriate
			if (markAsDeleted) {
				
				fileInfo.setDeleted(true);
				
			}
			entries.add(fileInfo);
			onResourceInfo(fileInfo.getId(),
				fileInfo.getName(),
				fileInfo.getPathLower(),
				fileInfo.getType(),
				fileInfo.getServerModified(),
				fileInfo.getSize(),
				fileInfo.getAccess(),
				fileInfo.getRevision(),
				fileInfo.getContentHash(),
				fileInfo.isDeleted());
				
		}
		
	}
	
	/**
	 * Populates the specified fileInfo object at the given JSON path
	 * with entry metadata.
	 * @param jpath The path from which to parse the metadata.
	 * @param fileInfo An information object to populate.
	 */
	private void parseMetadata(String jpath, FileMetadata fileInfo) {		
		
		TextBuffer value = new TextBuffer();
		boolean isFile = true;
		//parse the tag (resource type)
		if (findJsonChild(jpath, "/.tag")) {
			
			value.set(jsonText());
			// Any tag other than "folder", including "deleted", is treated as a file.
			fileInfo.setDeleted(value.equalsText("deleted"));
			isFile = !(value.equalsText("folder"));
			
		}
		fileInfo.setType((isFile ? 0 : 1));
		if (findJsonChild(jpath, "/name")) {
			
			fileInfo.setName(jsonText());
			
		}		
		if (findJsonChild(jpath, "/path_lower")) {
			
			fileInfo.setPathLower(jsonText());
			
		}
		//deleted entries carry no further metadata
		if (fileInfo.isDeleted()) return;
		if (findJsonChild(jpath, "/id")) {
			
			fileInfo.setId(jsonText());
			
		}		
		// Access defaults to 0. For folders, traverse_only (2) wins over no_access (3), which wins
		// over read_only (1); files check read_only only.
		fileInfo.setAccess(0);
		//parse sharing information for the entry
		if (findJsonChild(jpath, "/sharing_info")) {
			
			if (!isFile &&
				findJsonChild(jpath, "/sharing_info/traverse_only") && jsonBool()) {
				
				fileInfo.setAccess(2);
				
			}
			else if (!isFile &&
				findJsonChild(jpath, "/sharing_info/no_access") && jsonBool()) {
				
				fileInfo.setAccess(3);
				
			}
			else if (findJsonChild(jpath, "/sharing_info/read_only") && jsonBool()) {
				
				fileInfo.setAccess(1);
				
			}
			if (!isFile &&
				findJsonChild(jpath, "/sharing_info/shared_folder_id")) {
				
				fileInfo.setSharedFolderId(jsonText());
				
			}
			if (findJsonChild(jpath, "/sharing_info/parent_shared_folder_id")) {
				
				fileInfo.setParentSharedFolderId(jsonText());
				
			}			
			
		}
		//parse the properties that only apply to files
		if (isFile) {
			//parse content info
			if (findJsonChild(jpath, "/client_modified")) {
				
				// Server times are converted from the ISO pattern into DateFormat when one is set.
				fileInfo.setClientModified(formatTemplate(jsonText(), "yyyy-MM-dd'T'HH:mm:ss'Z'", dateFormat.get()));
				
			}
			if (findJsonChild(jpath, "/export_info/export_as")) {
				
				fileInfo.setExportAs(jsonText());
				
			}
			if (findJsonChild(jpath, "/content_hash")) {
				
				fileInfo.setContentHash(jsonText());
				
			}
			if (findJsonChild(jpath, "/server_modified")) {
				
				fileInfo.setServerModified(formatTemplate(jsonText(), "yyyy-MM-dd'T'HH:mm:ss'Z'", dateFormat.get()));
				
			}
			if (findJsonChild(jpath, "/rev")) {
				
				// Revisions are stored with a "rev:" prefix so they pass isRevisionId. An empty
				// server value yields just "rev:" and is not stored.
				value.set("rev:");
				value.append(jsonText());				
				if (value.length() > 4) {
					
					fileInfo.setRevision(value.get());
					
				}
				
			}
			if (findJsonChild(jpath, "/size")) {
				
				fileInfo.setSize(jsonLong());
				
			}
			
		}
		
	}
	
	/**
	 * Extracts and loads shared link results from the JSON body of a
	 * list shared link response into the shared links vector.
	 */
	private void parseSharedLinks() {
	
		TextBuffer jpath = new TextBuffer();
		
		selectJson("/json/links");
		int itemCount = jsonCount();
		
		for (int i = 1; i <= itemCount; i++) {
			
			SharedLinkInfo sharedLinkInfo = new SharedLinkInfo();
			
			jpath.setFormat("/json/links/[%d]", i);
			parseSharedLink(jpath.get(), sharedLinkInfo);
			sharedLinks.add(sharedLinkInfo);
			onSharedLinkInfo(sharedLinkInfo.getUrl(),
				sharedLinkInfo.getName(),
				sharedLinkInfo.getId(),
				sharedLinkInfo.getPathLower(),
				sharedLinkInfo.getResourceType(),
				sharedLinkInfo.getVisibility(),
				sharedLinkInfo.getExpires());
				
		}		
	
	}
	
	/**
	 * Extracts and loads shared link results from the JSON body of a
	 * list shared link response into the specified shared link
	 * information object.
	 * @param jpath The path from which to parse the metadata.
	 * @param sharedLinkInfo An information object to populate.
	 */
	private void parseSharedLink(String jpath, SharedLinkInfo sharedLinkInfo) {
		
		// Each shared link must carry a tag, or parsing stops with error 600.
		if (!findJsonChild(jpath, "/.tag")) {
			
			throw new DropboxException(600,
				"Cannot parse shared link.");
			
		}		
		// Any tag other than "file" is treated as a folder (1).
		sharedLinkInfo.setResourceType((compareIgnoreCase("file", jsonText()) == 0 ?
			0 :
			1));
		if (findJsonChild(jpath, "/link_permissions/can_revoke")) {
			
			sharedLinkInfo.setCanRevoke(jsonBool());
			
		}
		if (findJsonChild(jpath, "/expires")) {
			
			sharedLinkInfo.setExpires(jsonText());
			
		}
		if (findJsonChild(jpath, "/id")) {
			
			sharedLinkInfo.setId(jsonText());
			
		}		
		if (findJsonChild(jpath, "/name")) {
			
			sharedLinkInfo.setName(jsonText());
			
		}
		if (findJsonChild(jpath, "/path_lower")) {
			
			sharedLinkInfo.setPathLower(jsonText());
			
		}
		if (findJsonChild(jpath, "/url")) {
			
			sharedLinkInfo.setUrl(jsonText());
			
		}
		if (findJsonChild(jpath, "/link_permissions/resolved_visibility/.tag")) {
			
			sharedLinkInfo.setVisibility(parseLinkVisibility(jsonText()));
			
		}
		
	}
	
	/**
	 * Substitutes the namespace Id at the start of a namespace path with
	 * the path of that namespace.
	 * @param rootPath The path to inspect and substitute if necessary.
	 */
	private void resolveNamespacePath(TextBuffer rootPath) {
		
		//inspect the root path only if it is an Id-based path
		if (!isNamespacePath(rootPath.get())) {
			
			return;
			
		}
		TextBuffer modifiedRootPath = new TextBuffer();
		FileMetadata rootDetails = new FileMetadata();
		
		modifiedRootPath.set(rootPath.get());
		// Only the "id:..." prefix before the first slash is resolved, e.g. "id:abc/sub" fetches
		// "id:abc". That prefix is then replaced by the namespace's lowercase path.
		modifiedRootPath.slice(0, modifiedRootPath.indexOf('/'));
		fetchMetadata(modifiedRootPath.get(), rootDetails);
		rootPath.replace(modifiedRootPath.get(), rootDetails.getPathLower());
		
	}
	
	/**
	 * Uploads the current data to the given path with the given write mode.
	 * @param path The destination path for the file.
	 * @param mode The write behavior for the save operation 
	 * (e.g., add, overwrite, update).
	 */
	private void uploadFile(String path, String mode) {
		
		// Resuming a chunked upload from a non-zero offset needs the session Id from the earlier
		// attempt.
		if (chunkedUpload &&
			startByte > 0L &&
			uploadSessionId.length() == 0) {
			
			throw new DropboxException(609,
				"UploadSessionId must be set before attempting to resume an upload.");
			
		}
		prepareUpload();
		
		TextBuffer chunkArguments = new TextBuffer();
		boolean sessionStarted = false;
		long uploadBytesLength = getDataLength(uploadBytes);
		
		//start an upload session when appropriate
		if ((uploadBytesLength > 0L ||
			uploadStream != null) &&
			useUploadSession()) {
		
			//prepare upload session start arguments
			buildSessionArgs(chunkArguments);
			//begin the session
			startChunkedUpload(chunkArguments.get(), true, uploadBytes, uploadStream);
			//use the updated byte length on the following commit
			sessionStarted = true;
			// The commit uses the length reported by the session start, not the original buffer
			// length.
			uploadBytesLength = readUploadLength(chunkArguments.get());
			
		}
			
		TextBuffer oldContentType = new TextBuffer();
		TextBuffer oldHeaders = new TextBuffer();
		int oldContentTimeout = getContentTimeout();
		
		try {
			
			oldContentType.set(getContentType());
			oldHeaders.set(getOtherHeaders());
			// Stale query parameters are cleared before the "arg" parameter is added and kept for
			// the upload request.
			clearQueryParams();
			setContentType("application/octet-stream");
			keepQueryParams = true;
			TextBuffer requestArguments = new TextBuffer();			
			if (uploadBytesLength > 0L && chunkedUpload) {
				
				// The content timeout is disabled while the remaining chunks are sent and is
				// restored in the finally block.
				setContentTimeout(0);
				uploadRemainingChunks(uploadBytesLength, uploadBytes, chunkArguments.get());
				//commit the session
				commitUploadSession(path, mode, uploadBytesLength, requestArguments);
				//request arguments are sent as a query parameter
				addQueryParam("arg", requestArguments.get());
				//send an empty request body to finish the session
				sendRequest("https://content.dropboxapi.com/2/files/upload_session/finish",
					2, "");
				//the upload session Id is no longer needed
				uploadSessionId.clear();
				
			}
			else {
			
				commitUploadSession(path, mode, uploadBytesLength, requestArguments);
				//request arguments are sent as a query parameter
				addQueryParam("arg", requestArguments.get());
				//upload the data in one operation
				uploadSingle(uploadBytesLength, chunkArguments.get());
				
			}
			
		}
		finally {
			
			if (sessionStarted) {
				
				endChunkedUpload(chunkArguments.get());
				
			}			
			// Content type, extra headers and timeout are restored whatever happened during the
			// upload.
			setContentType(oldContentType.get());
			setOtherHeaders(oldHeaders.get());
			setContentTimeout(oldContentTimeout);
			keepQueryParams = false;
			clearRequestState(); //prepare for future requests
			
		}
			
	}
	
	/**
	 * Uploads the data in a single request.
	 * @param dataLength The number of bytes to upload.
	 * @param chunkArguments The upload session arguments.
	 */
	private void uploadSingle(long dataLength, String chunkArguments) {
			
		try {
			
			beginUpload(dataLength);
			// Memory uploads send the byte buffer directly; other uploads send an empty body.
			if (isMemoryUpload(chunkArguments)) {
				
				sendDataRequest("https://content.dropboxapi.com/2/files/upload",
					2, uploadBytes.getBytes(), uploadBytes.length(), true);
				
			}
			else {
				
				sendRequest("https://content.dropboxapi.com/2/files/upload",
					2, "");
					
			}
			
		}
		finally {
			
			endUpload();
			
		}
		
	}

	/**
	 * Sends a block of data to a server-created upload session.
	 * @param chunk The binary data to send as part of the upload session.
	 * @param offset The zero-based offset where the chunk starts in the entire file.
	 */
	@Override
	protected void uploadChunk(ByteChunk chunk, long offset) {

		// The first chunk opens a session and has no arguments. Later chunks append at the current
		// offset.
		boolean newSession = (uploadSessionId.length() == 0);
		//continue the existing session if appropriate
		if (!newSession) {
			
			TextBuffer chunkArguments = new TextBuffer();

			//prepare JSON parameters for the upload session append
			chunkArguments.setFormat("{\"cursor\":{\"session_id\":\"%s\",\"offset\":%lld}}",
				uploadSessionId.get(), startByte);
			addQueryParam("arg", chunkArguments.get());
			
		}	
		//append the chunk of data as part of the session
		sendDataRequest((newSession ? 
			"https://content.dropboxapi.com/2/files/upload_session/start" :
			"https://content.dropboxapi.com/2/files/upload_session/append_v2"),
			2, chunk.getBytes(), chunk.length(), newSession);
		//update the session state if appropriate
		if (newSession) {
			
			// The start response must carry a session Id, or later appends would have nothing to
			// target.
			if (!findJson("/json/session_id")) {
				
				throw new DropboxException(600, "Failed to create upload session.");
				
			}
			uploadSessionId.set(jsonText());
			
		}
		//update the aggregate byte length of the content saved in chunks
		startByte += chunk.length();
		
	}

	/**
	 * Combines the base URL with the Headers collection, any parameters embedded in
	 * the URL and the query parameters to create a complete URL.
	 * @param baseUrl A URL with or without query parameters.
	 * @param url A buffer that will receive the formatted resource URL.
	 */
	private void buildUrl(String baseUrl, TextBuffer url) {
		
		url.set(baseUrl);
		url.trim();
		//stop early if query parameters are not to be processed
		if (skipQueryParams) {
			return;
		}
		//apply custom headers to the query parameters
		for (int i = 0; i < headers.size(); i++) {
			
			QueryParam header = 
				(QueryParam)headers.get(i);
			
			addQueryParam(header.getName(), header.getValue());
			
		}
		//check for parameters embedded in the base URL
		int paramPosition = url.indexOf('?');
		// Parameters already in the URL are moved into the query parameter list and the URL is cut
		// at "?". They are then appended again, encoded, after the Headers entries.
		if (paramPosition > -1) {
			
			StringList baseUrlParams = new StringList();
			
			splitText(url.substringFrom(paramPosition + 1), "&", baseUrlParams);
			url.slice(0, paramPosition);
			//split the parameters
			TextBuffer name = new TextBuffer();
			TextBuffer value = new TextBuffer();
			
			for (int i = 0; i < baseUrlParams.size(); i++) {
				
				name.set(baseUrlParams.get(i));
				paramPosition = name.indexOf('=');
				// A pair with no "=" or with "=" as its last character gets an empty value.
				if (paramPosition < 0 ||
					paramPosition >= name.length() - 1) {
						
					value.clear();
					
				}
				else if (paramPosition > 0) {
					
					value.set(name.substringFrom(paramPosition + 1));
					name.slice(0, paramPosition);
					
				}
				else {
					
					continue;
					
				}
				addQueryParam(name.get(), value.get());
				
			}
			
		}
		//append the query parameters to the URL
		for (int i = 0; i < queryParams.size(); i++) {
			
			QueryParam param = 
				(QueryParam)queryParams.get(i);
			
			// The first parameter is preceded by "?" and the rest by "&", with names and values
			// URL-encoded.
			url.appendChar((i > 0 ? '&' : '?'));
			//write the name/value pair
			url.appendEncoded(param.getName());
			url.appendChar('=');
			url.appendEncoded(param.getValue());
			
		}

	}

	/**
	 * Makes a generic Dropbox request using the specified 
	 * resource URL and API parameters.
	 * @param resource The resource URL with or without query parameters.
	 * @param requestType The request type.
	 * @param requestData The request message body.
	 * @param byteCount The number of bytes in the body to send; negative for all.
	 * @param releaseFileLock Passed on to the request execution.
	 */
	@Override
	protected void sendDataRequest(String resource, int requestType, byte[] requestData, int byteCount, boolean releaseFileLock) {
		
		// A negative byteCount sends the whole array, e.g. -1 with a 10-byte array sends 10 bytes.
		byteCount = (byteCount < 0 ? requestData.length : byteCount);
		
		TextBuffer requestUrl = new TextBuffer();
		TextBuffer oldAuthorization = new TextBuffer();
		TextBuffer oldContentType = new TextBuffer();
		
		try {
			//clear the authorization value for long polling requests
			if (longPollActive) {
				
				oldAuthorization.set(getAuthorization());
				setAuthorization("");
				
			}
			if (contentTypeCleared) {
				
				oldContentType.set(getContentType());
				setContentType("");
				
			}
			buildUrl(resource, requestUrl);
			setUrl(requestUrl.get());
			setRequestBody(requestData, 0, byteCount);
			executeRequest(requestType, releaseFileLock);
			
		}
		finally {
			
			// Restoration depends on the saved text being non-empty. An authorization that was
			// empty before is simply left empty.
			if (oldAuthorization.length() > 0) {
				
				setAuthorization(oldAuthorization.get());
				
			}
			// Content type is restored the same way; a previously empty content type stays empty.
			if (oldContentType.length() > 0) {
				
				setContentType(oldContentType.get());
				
			}
			// Query parameters survive the request only while keepQueryParams is set, as in
			// multi-request sequences like uploads and the account refresh.
			if (!keepQueryParams) {
				
				clearQueryParams();
				
			}
			// Per-request flags are reset after every request, success or failure, so each caller
			// must set contentTypeCleared or longPollActive again before each send.
			finishRequest();
			clearRequestState();
			
		}	
			
	}

	/**
	 * Resets the object to prepare for future requests.
	 */
	@Override
	protected void clearRequestState() {
		
		// These flags apply to a single request and are cleared before the base class resets its
		// own state.
		longPollActive = false;
		contentTypeCleared = false;
		skipQueryParams = false;		
		super.clearRequestState();
		
	}
	
	/**
	 * Raises an exception describing an error response.
	 * @param body The text that may contain an error response.
	 */
	@Override
	protected void handleErrorResponse(TextBuffer body) {
		
		TextBuffer errorMsg = new TextBuffer();
		
		// If the body is not parsable JSON, the raw body text becomes the message.
		resetJsonReader();
		try {
			
			jsonReader.load(body.get());
			jsonReader.parse();
			jsonReader.select("/json/error/.tag");
			// The message carries the server's error tag, e.g. "Server Error [path/not_found]".
			// The user message is preferred over the summary, and the summary's trailing period is
			// dropped.
			errorMsg.setFormat("Server Error [%s]", jsonText());
			if (findJson("/json/user_message")) {
				
				errorMsg.appendFormat(": %s", jsonText());
				
			}
			else if (findJson("/json/error_summary")) {
				
				errorMsg.appendFormat(": %s", jsonText());
				errorMsg.trimEnd('.');
				
			}
			
		}
		catch (Exception e) {
			
			errorMsg.set(body.get());
			
		}		
		// Token errors raise code 603 so callers can tell authorization failures apart; all others
		// raise 600.
		if (errorMsg.contains("invalid_access_token") ||
			errorMsg.contains("expired_access_token")) {
			
			throw new DropboxException(603, errorMsg.get());
			
		}
		throw new DropboxException(600, errorMsg.get());
			
	}	
	
	/**
	 * Forwards a status notification to the listener.
	 * @param code The status code.
	 * @param value The status value.
	 * @param cancel A single-element array the listener may set.
	 */
	@Override
	public void onStatus(int code, int value, boolean[] cancel) {
		
		// Notifications are dropped silently when there is no listener.
		if (listener != null) {
			
			listener.onStatus(code, value, cancel);
			
		}
		
	}
	
	/**
	 * Forwards the metadata of a resource to the listener.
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
	@Override
	public void onResourceInfo(String id, String name, String pathLower, int type, String serverModified, long size, int access, String revision, String contentHash, boolean deleted) {
		
		if (listener != null) {
			
			listener.onResourceInfo(id, name, pathLower, type, serverModified, size, access, revision, contentHash, deleted);
			
		}
		
	}	
	
	/**
	 * Forwards the details of a shared link to the listener.
	 * @param url The URL of the shared link.
	 * @param name The name of the linked resource.
	 * @param id The Id of the linked resource.
	 * @param pathLower The lowercase path of the linked resource.
	 * @param resourceType The resource type (0 file, 1 folder).
	 * @param visibility The resolved link visibility.
	 * @param expires The expiration time of the link.
	 */
	@Override
	public void onSharedLinkInfo(String url, String name, String id, String pathLower, int resourceType, int visibility, String expires) {
		
		if (listener != null) {
			
			listener.onSharedLinkInfo(url, name, id, pathLower, resourceType, visibility, expires);
			
		}
		
	}
	
}
