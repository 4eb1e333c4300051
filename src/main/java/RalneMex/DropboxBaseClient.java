package RalneMex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides the requests, JSON handling, transfers and settings that the Dropbox client
 * builds on.
 */
public abstract class DropboxBaseClient {
	
	private static final Pattern DROPBOX_HOST = 
		Pattern.compile("^https://(api|content|notify)\\.dropboxapi\\.com");
	
	protected JsonWriter json = new JsonWriter();
	protected JsonReader jsonReader = new JsonReader();
	protected Vector queryParams = new Vector();
	protected boolean keepQueryParams;
	
	protected TextBuffer localFile = new TextBuffer();
	protected OutputStream outputStream;
	protected InputStream uploadStream;
	protected long startByte;
	protected boolean overwrite;
	protected boolean appendResults;
	protected boolean chunkedUpload;
	
	private int chunkSize;
	private TextBuffer serverUrl = new TextBuffer();
	private TextBuffer url = new TextBuffer();
	private TextBuffer authorization = new TextBuffer();
	private TextBuffer contentType = new TextBuffer();
	private TextBuffer otherHeaders = new TextBuffer();
	private ByteChunk requestBody = new ByteChunk();
	private int timeout;
	private int contentTimeout;
	
	private int transferCode;
	private boolean uploading;
	private InputStream uploadBody;
	private long uploadBodyLength;
	private boolean downloading;
	private boolean downloadToMemory;
	private InputStream chunkSource;
	private long uploadLength;
	private InputStream responseStream;
	private ByteChunk responseData = new ByteChunk();
	private TextBuffer responseType = new TextBuffer();
	private boolean responseStreamed;
	private boolean cancelled;
	private HttpClient httpClient;
	
	/**
	 * Creates a new instance of the <code>DropboxBaseClient</code> class.
	 * @param owner The object that owns this instance; not read here (the client takes its
	 * listener from it).
	 * @param config The object holding configuration settings; not read here (settings are made
	 * through config(String)).
	 */
	protected DropboxBaseClient(Object owner, Object config) {
		
		resetSettings();
		
	}
	
	/** Restores the defaults of the settings this class owns. */
	private void resetSettings() {
		
		queryParams.clear();
		keepQueryParams = false;
		localFile.clear();
		outputStream = null;
		uploadStream = null;
		startByte = 0L;
		overwrite = false;
		appendResults = false;
		chunkedUpload = false;
		chunkSize = 4194304; //4 MB
		serverUrl.clear();
		authorization.clear();
		contentType.clear();
		otherHeaders.clear();
		timeout = 60;
		contentTimeout = 300;
		transferCode = 0;
		responseData.clear();
		responseType.clear();
		json.clear();
		jsonReader.reset();
		
	}
	
	/** Resets the client and its properties. */
	public void reset() {
		
		clearRequestState();
		resetSettings();
		
	}
	
	/**
	 * Reads or sets a setting.
	 * @param configurationString "Name" to read the setting, or "Name=Value" to set it.
	 * @return The value if reading; otherwise, an empty string.
	 */
	public String config(String configurationString) {
		
		return accessProperty(new ArgumentReader(configurationString));
		
	}
	
	/**
	 * Resolves the settings this class owns and returns or sets the value; other names are
	 * refused with 202.
	 * @param reader The setting request.
	 * @return The value if getting; otherwise, an empty string.
	 */
	protected String accessProperty(ArgumentReader reader) {
		
		if (reader.isNamed("AppendResults")) {
			
			if (reader.isGet()) {
				
				return (appendResults ? "True" : "False");
				
			}
			else {
				
				appendResults = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("ChunkedUpload")) {
			
			if (reader.isGet()) {
				
				return (chunkedUpload ? "True" : "False");
				
			}
			else {
				
				chunkedUpload = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("ChunkSize")) {
			
			if (reader.isGet()) {
				
				return "" + chunkSize;
				
			}
			else {
				
				int value = reader.getInt();
				
				if (value < 1) {
					
					throw new DropboxException(202, "ChunkSize must be greater than 0.");
					
				}
				chunkSize = value;
				
			}
			
		}
		else if (reader.isNamed("LocalFile")) {
			
			if (reader.isGet()) {
				
				return localFile.get();
				
			}
			else {
				
				localFile.set(reader.getString());
				
			}
			
		}
		else if (reader.isNamed("Overwrite")) {
			
			if (reader.isGet()) {
				
				return (overwrite ? "True" : "False");
				
			}
			else {
				
				overwrite = reader.getBool();
				
			}
			
		}
		else if (reader.isNamed("ServerUrl")) {
			
			if (reader.isGet()) {
				
				return serverUrl.get();
				
			}
			else {
				
				// The URL replaces "https://api.dropboxapi.com" and the content and notify hosts.
				serverUrl.set(reader.getString().trim());
				serverUrl.trimEnd('/');
				
			}
			
		}
		else if (reader.isNamed("StartByte")) {
			
			if (reader.isGet()) {
				
				return "" + startByte;
				
			}
			else {
				
				long value = reader.getLong();
				
				if (value < 0L) {
					
					throw new DropboxException(202, "StartByte must not be negative.");
					
				}
				startByte = value;
				
			}
			
		}
		else {
			
			throw new DropboxException(202, "Unknown setting \"" + reader.getName() + "\".");
			
		}
		
		return "";
		
	}
	
	/**
	 * Gets the value of the Authorization header.
	 * @return The header value, e.g. "Bearer " and an access token.
	 */
	public String getAuthorization() {
		
		return authorization.get();
		
	}
	
	/**
	 * Sets the value of the Authorization header; empty sends no header.
	 * @param value The header value, e.g. "Bearer " and an access token.
	 */
	public void setAuthorization(String value) {
		
		authorization.set(value);
		
	}
	
	/**
	 * Gets the extra headers sent with each request.
	 * @return The headers as "Name: Value" lines separated by CRLF.
	 */
	public String getOtherHeaders() {
		
		return otherHeaders.get();
		
	}
	
	/**
	 * Sets the extra headers sent with each request.
	 * @param value The headers as "Name: Value" lines separated by CRLF.
	 */
	public void setOtherHeaders(String value) {
		
		otherHeaders.set(value);
		
	}
	
	/**
	 * Gets the timeout for connecting and for requests without file content.
	 * @return The timeout in seconds; 0 waits without limit.
	 */
	public int getTimeout() {
		
		return timeout;
		
	}
	
	/**
	 * Sets the timeout for connecting and for requests without file content.
	 * @param seconds The timeout in seconds; 0 waits without limit.
	 */
	public void setTimeout(int seconds) {
		
		timeout = seconds;
		
	}
	
	/**
	 * Gets the timeout for reading while file content is transferred.
	 * @return The timeout in seconds; 0 waits without limit.
	 */
	public int getContentTimeout() {
		
		return contentTimeout;
		
	}
	
	/**
	 * Sets the timeout for reading while file content is transferred.
	 * @param seconds The timeout in seconds; 0 waits without limit.
	 */
	public void setContentTimeout(int seconds) {
		
		contentTimeout = seconds;
		
	}
	
	/**
	 * Sets the stream that downloads are written to; it takes precedence over LocalFile.
	 * @param stream The stream, or null.
	 */
	public void setOutputStream(OutputStream stream) {
		
		outputStream = stream;
		
	}
	
	/**
	 * Sets the stream that uploads are read from; it takes precedence over LocalFile and
	 * the upload bytes.
	 * @param stream The stream, or null.
	 */
	public void setUploadStream(InputStream stream) {
		
		uploadStream = stream;
		
	}
	
	/**
	 * Gets the content type of the requests.
	 * @return The content type; empty sends none.
	 */
	protected String getContentType() {
		
		return contentType.get();
		
	}
	
	/**
	 * Sets the content type of the requests.
	 * @param value The content type; empty sends none.
	 */
	protected void setContentType(String value) {
		
		contentType.set(value);
		
	}
	
	/**
	 * Sets the local file used as upload source and download target.
	 * @param fileName The file name.
	 */
	protected void updateLocalFile(TextBuffer fileName) {
		
		localFile.set(fileName.get());
		
	}
	
	/**
	 * Sets the URL of the next request. When ServerUrl is set, it replaces the scheme and host of
	 * the Dropbox API, content and notify servers.
	 * @param value The request URL.
	 */
	protected void setUrl(String value) {
		
		url.set(serverUrl.length() == 0 ? value :
			DROPBOX_HOST.matcher(value).replaceFirst(Matcher.quoteReplacement(serverUrl.get())));
		
	}
	
	/**
	 * Sets the body of the next request.
	 * @param data The data.
	 * @param offset The position of the first byte to send.
	 * @param count The number of bytes to send.
	 */
	protected void setRequestBody(byte[] data, int offset, int count) {
		
		requestBody.setBytes(Arrays.copyOfRange(data, offset, offset + count));
		
	}
	
	/**
	 * Parses the name of an HTTP method.
	 * @param method The method name, in any case.
	 * @param defaultType The request type for an empty name.
	 * @return 1 for GET, 2 for POST, 0 for another method.
	 */
	protected int parseHttpMethod(String method, int defaultType) {
		
		if (textLength(method) == 0) {
			
			return defaultType;
			
		}
		else if (compareIgnoreCase(method, "GET") == 0) {
			
			return 1;
			
		}
		else if (compareIgnoreCase(method, "POST") == 0) {
			
			return 2;
			
		}
		
		return 0;
		
	}
	
	/**
	 * Adds a query parameter, replacing one of the same name.
	 * @param name The name.
	 * @param value The value.
	 */
	protected void addQueryParam(String name, String value) {
		
		addPair(queryParams, name, value, true);
		
	}
	
	/** Removes all query parameters. */
	protected void clearQueryParams() {
		
		queryParams.clear();
		
	}
	
	/**
	 * Sends a request whose JSON response body is parsed.
	 * @param url The request URL.
	 * @param requestType The request type (1 GET, 2 POST).
	 * @param body The request body.
	 */
	protected void sendRequest(String url, int requestType, String body) {
		
		sendTextRequest(url, requestType, body, true);
		
	}
	
	/**
	 * Sends a request with a text body.
	 * @param url The request URL.
	 * @param requestType The request type (1 GET, 2 POST).
	 * @param text The request body.
	 * @param parseBody Whether or not the response body is parsed as JSON.
	 */
	protected void sendTextRequest(String url, int requestType, String text, boolean parseBody) {
		
		byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		
		sendDataRequest(url, requestType, data, data.length, parseBody);
		
	}
	
	/**
	 * Sends a request with a binary body.
	 * @param url The request URL.
	 * @param requestType The request type (1 GET, 2 POST).
	 * @param data The request body.
	 * @param count The number of bytes to send; negative for all.
	 * @param parseBody Whether or not the response body is parsed as JSON.
	 */
	protected abstract void sendDataRequest(String url, int requestType, byte[] data, int count, boolean parseBody);
	
	/**
	 * Sends the request set up by setUrl and setRequestBody and reads its response. A body
	 * of a download goes to the output stream or local file when openDownload chose one,
	 * otherwise into memory. Dropbox's result header, or the body when asked, is loaded
	 * into the JSON reader. An error status goes to handleErrorResponse.
	 * @param requestType The request type (1 GET, 2 POST).
	 * @param parseBody Whether or not the response body is parsed as JSON.
	 */
	protected void executeRequest(int requestType, boolean parseBody) {
		
		responseData.clear();
		responseType.clear();
		responseStreamed = false;
		cancelled = false;
		resetJsonReader();
		try {
			
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.get()));
			int wait = (transferCode != 0 ? contentTimeout : timeout);
			StringList lines = new StringList();
			
			if (wait > 0) {
				
				request.timeout(Duration.ofSeconds(wait));
				
			}
			if (authorization.length() > 0) {
				
				request.header("Authorization", authorization.get());
				
			}
			if (contentType.length() > 0) {
				
				request.header("Content-Type", contentType.get());
				
			}
			splitText(otherHeaders.get(), "\r\n", lines);
			for (String line : lines) {
				
				int colon = line.indexOf(':');
				
				if (colon > 0) {
					
					request.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
					
				}
				
			}
			// Between beginUpload and endUpload a local file or stream is the body, and its
			// progress is reported; a body of unknown length is sent in chunks.
			long bodyLength = (uploadBody != null ? uploadBodyLength : requestBody.length());
			HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
			
			if (requestType == 2 && 
				(uploadBody != null || bodyLength > 0L)) {
				
				InputStream source = (uploadBody != null ? uploadBody : new ByteArrayInputStream(requestBody.getBytes()));
				
				body = HttpRequest.BodyPublishers.ofInputStream(() -> (uploading ? new ProgressStream(source, bodyLength) : source));
				if (bodyLength > 0L) {
					
					body = HttpRequest.BodyPublishers.fromPublisher(body, bodyLength);
					
				}
				
			}
			request.method((requestType == 1 ? "GET" : "POST"), body);
			if (httpClient == null) {
				
				httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
				
			}
			HttpResponse<InputStream> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
			int status = response.statusCode();
			
			responseStream = response.body();
			responseType.set(response.headers().firstValue("Content-Type").orElse(""));
			if (status >= 300) {
				
				TextBuffer text = new TextBuffer();
				
				text.set(new String(responseStream.readAllBytes(), StandardCharsets.UTF_8));
				if (text.length() == 0) {
					
					text.setFormat("HTTP status %d", status);
					
				}
				handleErrorResponse(text);
				throw new DropboxException(600, text.get());
				
			}
			OutputStream target = null;
			ByteArrayOutputStream memory = new ByteArrayOutputStream();
			
			if (downloading && !downloadToMemory) {
				
				// A resumed download is appended to the local file.
				target = (outputStream != null ? outputStream : new FileOutputStream(localFile.get(), startByte > 0L));
				responseStreamed = true;
				
			}
			try {
				
				copyData(responseStream, (target != null ? target : memory), 
					response.headers().firstValueAsLong("Content-Length").orElse(-1L), downloading);
				
			}
			finally {
				
				if (target != null && target != outputStream) {
					
					target.close();
					
				}
				else if (target != null) {
					
					target.flush();
					
				}
				
			}
			responseData.setBytes(memory.toByteArray());
			String result = response.headers().firstValue("Dropbox-API-Result").orElse(null);
			
			if (result != null || parseBody) {
				
				jsonReader.load((result != null ? result : new String(responseData.getBytes(), StandardCharsets.UTF_8)));
				jsonReader.parse();
				
			}
			
		}
		catch (IOException | InterruptedException | IllegalArgumentException e) {
			
			if (cancelled) {
				
				throw new DropboxException(602, "The transfer was cancelled.");
				
			}
			throw new DropboxException(e, 601, "The request failed: " + DropboxException.describe(e));
			
		}
		
	}
	
	/** Reports the progress of an upload body as it is read. */
	private class ProgressStream extends FilterInputStream {
		
		private long total;
		private long done;
		
		/**
		 * Creates a new instance of the <code>ProgressStream</code> class.
		 * @param in The body.
		 * @param total The number of bytes expected, or -1.
		 */
		ProgressStream(InputStream in, long total) {
			
			super(in);
			this.total = total;
			
		}
		
		/**
		 * Reads a block of the body and reports the progress; a cancel ends the request.
		 * @return The number of bytes read, or -1 at the end.
		 */
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			
			int count = super.read(buffer, offset, length);
			
			try {
				
				if (count > 0) {
					
					done += count;
					reportStatus(done, total);
					
				}
				
			}
			catch (DropboxException e) {
				
				cancelled = true;
				throw new IOException(e.getMessage());
				
			}
			
			return count;
			
		}
		
	}
	
	/** Releases the response of the last request. */
	protected void finishRequest() {
		
		closeQuietly(responseStream);
		responseStream = null;
		
	}
	
	/** Resets the object to prepare for future requests. */
	protected void clearRequestState() {
		
		requestBody.clear();
		
	}
	
	/**
	 * Raises an exception describing an error response.
	 * @param body The text of the error response.
	 */
	protected abstract void handleErrorResponse(TextBuffer body);
	
	/**
	 * Reports the progress of a transfer.
	 * @param code The status code (1 upload, 2 download).
	 * @param value The percentage transferred, or -1 when the total is unknown.
	 * @param cancel A single-element array the listener may set to cancel the transfer.
	 */
	public abstract void onStatus(int code, int value, boolean[] cancel);
	
	/**
	 * Indicates whether or not the last response is JSON.
	 * @return true if its content type is application/json; false otherwise.
	 */
	protected boolean hasJsonResponse() {
		
		return comparePrefix("application/json", responseType.get(), 16) == 0;
		
	}
	
	/**
	 * Reads the body of the last response as text.
	 * @param text A buffer to receive the body.
	 */
	protected void readResponseText(TextBuffer text) {
		
		text.set(new String(responseData.getBytes(), StandardCharsets.UTF_8));
		
	}
	
	/**
	 * Loads a JSON text into the JSON reader.
	 * @param text The JSON text.
	 */
	protected void parseResponse(TextBuffer text) {
		
		jsonReader.load(text.get());
		jsonReader.parse();
		
	}
	
	/**
	 * Stores the body of the last response that was kept in memory.
	 * @param target The block to receive the body.
	 * @param download Whether or not the response is a download; a download written to a
	 * file or stream leaves the block as it was.
	 */
	protected void storeResponseData(ByteChunk target, boolean download) {
		
		if (!download || !responseStreamed) {
			
			target.setBytes(responseData.getBytes());
			
		}
		
	}
	
	/**
	 * Prepares the state of a transfer.
	 * @param upload Whether the transfer is an upload (otherwise a download).
	 * @param length The number of bytes to transfer, or -1 to take it from each request.
	 * @param notify Whether or not progress is reported through onStatus and the content
	 * timeout applies.
	 */
	protected void prepareTransfer(boolean upload, long length, boolean notify) {
		
		transferCode = (notify ? (upload ? 1 : 2) : 0);
		
	}
	
	/**
	 * Prepares a download.
	 * @param toMemory Whether or not the download may go into memory; otherwise LocalFile or
	 * an output stream must be set.
	 */
	protected void prepareDownload(boolean toMemory) {
		
		prepareTransfer(false, -1L, true);
		if (!toMemory && 
			outputStream == null && 
			localFile.length() == 0) {
			
			throw new DropboxException(202, "LocalFile or an output stream must be set to download this resource.");
			
		}
		
	}
	
	/**
	 * Starts sending the next responses to the download target: the output stream, else
	 * LocalFile, else memory.
	 * @param toMemory Whether or not the download may go into memory.
	 */
	protected void openDownload(boolean toMemory) {
		
		downloading = true;
		downloadToMemory = (toMemory && outputStream == null && localFile.length() == 0);
		
	}
	
	/** Ends the download. */
	protected void closeDownload() {
		
		downloading = false;
		transferCode = 0;
		
	}
	
	/** Prepares an upload. */
	protected void prepareUpload() {
		
		prepareTransfer(true, -1L, true);
		
	}
	
	/**
	 * Gets the source of an upload: the upload stream, else LocalFile, else memory.
	 * @return "stream", "file" or "memory".
	 */
	private String uploadSource() {
		
		return (uploadStream != null ? "stream" : (localFile.length() > 0 ? "file" : "memory"));
		
	}
	
	/**
	 * Gets the number of bytes to upload.
	 * @param bytes The bytes of a memory upload.
	 * @return The length of the bytes or of LocalFile; 0 for a stream, whose length is unknown.
	 */
	protected long getDataLength(ByteChunk bytes) {
		
		String source = uploadSource();
		
		return (source.equals("stream") ? 0L : 
			(source.equals("file") ? new File(localFile.get()).length() : bytes.length()));
		
	}
	
	/**
	 * Indicates whether or not an upload comes from memory.
	 * @param chunkArguments The arguments of buildSessionArgs, or empty for the current source.
	 * @return true if the upload is sent from memory; false otherwise.
	 */
	protected boolean isMemoryUpload(String chunkArguments) {
		
		return (textLength(chunkArguments) > 0 ? chunkArguments : uploadSource()).equals("memory");
		
	}
	
	/**
	 * Starts an upload in a single request: a local file or stream source becomes the body of
	 * the requests until endUpload.
	 * @param dataLength The number of bytes to upload.
	 */
	protected void beginUpload(long dataLength) {
		
		uploading = true;
		try {
			
			if (uploadStream != null) {
				
				uploadBody = uploadStream;
				uploadBodyLength = -1L;
				
			}
			else if (localFile.length() > 0) {
				
				uploadBody = new FileInputStream(localFile.get());
				uploadBodyLength = dataLength;
				
			}
			
		}
		catch (IOException e) {
			
			throw new DropboxException(e, 601, "Cannot read the local file: " + DropboxException.describe(e));
			
		}
		
	}
	
	/** Ends an upload in a single request. */
	protected void endUpload() {
		
		if (uploadBody != uploadStream) {
			
			closeQuietly(uploadBody);
			
		}
		uploadBody = null;
		uploading = false;
		transferCode = 0;
		
	}
	
	/**
	 * Indicates whether or not an upload goes through an upload session.
	 * @return true if ChunkedUpload is set; false otherwise.
	 */
	protected boolean useUploadSession() {
		
		return chunkedUpload;
		
	}
	
	/**
	 * Prepares the arguments of a chunked upload.
	 * @param chunkArguments A buffer to receive the arguments: the upload source.
	 */
	protected void buildSessionArgs(TextBuffer chunkArguments) {
		
		chunkArguments.set(uploadSource());
		
	}
	
	/**
	 * Opens the source of a chunked upload, skips the StartByte bytes already uploaded, and
	 * sends the first chunk through uploadChunk as application/octet-stream. A stream, whose
	 * length is unknown, is sent whole.
	 * @param chunkArguments The arguments of buildSessionArgs.
	 * @param openSession Whether or not the first chunk is sent even when it is empty.
	 * @param bytes The bytes of a memory upload.
	 * @param stream The stream of a stream upload.
	 */
	protected void startChunkedUpload(String chunkArguments, boolean openSession, ByteChunk bytes, InputStream stream) {
		
		boolean lengthKnown = !chunkArguments.equals("stream");
		ByteChunk chunk;
		String oldContentType = getContentType();
		
		uploadLength = (lengthKnown ? getDataLength(bytes) : Long.MAX_VALUE);
		try {
			
			setContentType("application/octet-stream");
			chunkSource = (!lengthKnown ? stream : (chunkArguments.equals("file") ? 
				new FileInputStream(localFile.get()) : new ByteArrayInputStream(bytes.getBytes())));
			chunkSource.skipNBytes(startByte);
			do {
				
				chunk = readChunk();
				if (openSession || chunk.length() > 0) {
					
					uploadChunk(chunk, startByte);
					
				}
				openSession = false;
				reportStatus(startByte, (lengthKnown ? uploadLength : -1L));
				
			} while (!lengthKnown && chunk.length() == chunkSize);
			
		}
		catch (IOException e) {
			
			throw new DropboxException(e, 601, "Cannot read the upload data: " + DropboxException.describe(e));
			
		}
		finally {
			
			setContentType(oldContentType);
			
		}
		if (!lengthKnown) {
			
			uploadLength = startByte;
			
		}
		
	}
	
	/**
	 * Gets the length of a chunked upload once startChunkedUpload has run.
	 * @param chunkArguments The arguments of buildSessionArgs.
	 * @return The total number of bytes.
	 */
	protected long readUploadLength(String chunkArguments) {
		
		return uploadLength;
		
	}
	
	/**
	 * Sends the chunks that follow the first one through uploadChunk.
	 * @param length The total number of bytes.
	 * @param bytes The bytes of a memory upload.
	 * @param chunkArguments The arguments of buildSessionArgs.
	 */
	protected void uploadRemainingChunks(long length, ByteChunk bytes, String chunkArguments) {
		
		try {
			
			while (startByte < length) {
				
				ByteChunk chunk = readChunk();
				
				if (chunk.length() == 0) {
					
					throw new DropboxException(601, "The upload data ended after " + startByte + " bytes.");
					
				}
				uploadChunk(chunk, startByte);
				reportStatus(startByte, length);
				
			}
			
		}
		catch (IOException e) {
			
			throw new DropboxException(e, 601, "Cannot read the upload data: " + DropboxException.describe(e));
			
		}
		
	}
	
	/**
	 * Closes the source of a chunked upload. After a complete upload StartByte returns to 0;
	 * otherwise it keeps the number of bytes sent, to resume from.
	 * @param chunkArguments The arguments of buildSessionArgs.
	 */
	protected void endChunkedUpload(String chunkArguments) {
		
		if (chunkArguments.equals("file")) {
			
			closeQuietly(chunkSource);
			
		}
		chunkSource = null;
		if (startByte >= uploadLength) {
			
			startByte = 0L;
			
		}
		transferCode = 0;
		
	}
	
	/**
	 * Sends a block of data to a server-created upload session.
	 * @param chunk The data.
	 * @param offset The zero-based offset where the chunk starts in the entire file.
	 */
	protected abstract void uploadChunk(ByteChunk chunk, long offset);
	
	/**
	 * Reads the next chunk of a chunked upload.
	 * @return The chunk, shorter than ChunkSize at the end of the data.
	 */
	private ByteChunk readChunk() throws IOException {
		
		ByteChunk chunk = new ByteChunk();
		
		chunk.setBytes(chunkSource.readNBytes(chunkSize));
		
		return chunk;
		
	}
	
	/**
	 * Copies data and reports the progress of a transfer.
	 * @param in The source.
	 * @param out The target.
	 * @param total The number of bytes expected, or -1.
	 * @param report Whether or not to report the progress.
	 */
	private void copyData(InputStream in, OutputStream out, long total, boolean report) throws IOException {
		
		byte[] buffer = new byte[65536];
		long done = 0L;
		
		for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
			
			out.write(buffer, 0, count);
			done += count;
			if (report) {
				
				reportStatus(done, total);
				
			}
			
		}
		
	}
	
	/**
	 * Fires onStatus for a transfer and obeys its cancel flag with error 602.
	 * @param done The number of bytes transferred.
	 * @param total The number of bytes expected, or -1.
	 */
	private void reportStatus(long done, long total) {
		
		if (transferCode == 0) {
			
			return;
			
		}
		boolean[] cancel = new boolean[1];
		
		onStatus(transferCode, (total > 0L ? (int)(done * 100L / total) : -1), cancel);
		if (cancel[0]) {
			
			throw new DropboxException(602, "The transfer was cancelled.");
			
		}
		
	}
	
	/**
	 * Closes a stream and ignores its errors.
	 * @param stream The stream, or null.
	 */
	private static void closeQuietly(InputStream stream) {
		
		try {
			
			if (stream != null) {
				
				stream.close();
				
			}
			
		}
		catch (IOException e) {
			
			//nothing to release
			
		}
		
	}
	
	/** Starts a new JSON text. */
	protected void startJson() {
		
		json.clear();
		
	}
	
	/**
	 * Writes a text member.
	 * @param name The member name.
	 * @param value The text.
	 */
	protected void writeText(String name, String value) {
		
		json.key(name);
		json.value(value);
		
	}
	
	/**
	 * Writes a text member on a condition.
	 * @param name The member name.
	 * @param value The text.
	 * @param when 2 writes the member only when the text is not empty; otherwise it is
	 * written when the text is not null.
	 */
	protected void writeTextIf(String name, String value, int when) {
		
		if (value != null &&
			(when != 2 || value.length() > 0)) {
			
			writeText(name, value);
			
		}
		
	}
	
	/**
	 * Writes a boolean member.
	 * @param name The member name.
	 * @param value The value.
	 */
	protected void writeBool(String name, boolean value) {
		
		json.key(name);
		json.literal((value ? "true" : "false"));
		
	}
	
	/**
	 * Writes a number member.
	 * @param name The member name.
	 * @param value The value.
	 */
	protected void writeInt(String name, int value) {
		
		writeLong(name, value);
		
	}
	
	/**
	 * Writes a number member.
	 * @param name The member name.
	 * @param value The value.
	 */
	protected void writeLong(String name, long value) {
		
		json.key(name);
		json.literal("" + value);
		
	}
	
	/**
	 * Writes an array of texts on a condition.
	 * @param name The member name.
	 * @param values The texts.
	 * @param when 2 writes the member only when the list is not empty; otherwise it is
	 * always written.
	 */
	protected void writeListIf(String name, StringList values, int when) {
		
		if (when == 2 && values.isEmpty()) {
			
			return;
			
		}
		json.key(name);
		json.beginArray();
		for (String value : values) {
			
			json.value(value);
			
		}
		json.endArray();
		
	}
	
	/** Forgets the JSON of the last response. */
	protected void resetJsonReader() {
		
		jsonReader.reset();
		
	}
	
	/**
	 * Selects a JSON value; a missing value raises error 600.
	 * @param path The path of the value, e.g. "/json/entries/[1]/name".
	 */
	protected void selectJson(String path) {
		
		jsonReader.select(path);
		
	}
	
	/**
	 * Selects a JSON value if it exists.
	 * @param path The path of the value, e.g. "/json/entries/[1]/name".
	 * @return true if the value exists; false otherwise.
	 */
	protected boolean findJson(String path) {
		
		return jsonReader.find(path);
		
	}
	
	/**
	 * Selects a JSON value below a path if it exists.
	 * @param path The path of the parent value.
	 * @param child The rest of the path, starting with "/".
	 * @return true if the value exists; false otherwise.
	 */
	protected boolean findJsonChild(String path, String child) {
		
		return jsonReader.find(path + child);
		
	}
	
	/**
	 * Gets the selected JSON value as text.
	 * @return The text.
	 */
	protected String jsonText() {
		
		return jsonReader.text();
		
	}
	
	/**
	 * Gets the selected JSON value as a boolean.
	 * @return The value.
	 */
	protected boolean jsonBool() {
		
		return jsonReader.bool();
		
	}
	
	/**
	 * Gets the selected JSON value as a number.
	 * @return The value.
	 */
	protected long jsonLong() {
		
		return jsonReader.number();
		
	}
	
	/**
	 * Gets the number of items of the selected JSON array.
	 * @return The count.
	 */
	protected int jsonCount() {
		
		return jsonReader.count();
		
	}
	
	/**
	 * Gets the length of a text.
	 * @param value The text, or null.
	 * @return The length; 0 for null.
	 */
	protected static int textLength(String value) {
		
		return (value == null ? 0 : value.length());
		
	}
	
	/**
	 * Compares two texts, ignoring case; null counts as empty.
	 * @param a The first text.
	 * @param b The second text.
	 * @return 0 if equal; otherwise negative or positive.
	 */
	protected static int compareIgnoreCase(String a, String b) {
		
		return (a == null ? "" : a).compareToIgnoreCase((b == null ? "" : b));
		
	}
	
	/**
	 * Compares two texts; null counts as empty.
	 * @param a The first text.
	 * @param b The second text.
	 * @return 0 if equal; otherwise negative or positive.
	 */
	protected static int compareText(String a, String b) {
		
		return (a == null ? "" : a).compareTo((b == null ? "" : b));
		
	}
	
	/**
	 * Compares the start of a text with a prefix.
	 * @param prefix The prefix.
	 * @param value The text.
	 * @param count The number of characters to compare.
	 * @return 0 if the first count characters are equal; otherwise negative or positive.
	 */
	protected static int comparePrefix(String prefix, String value, int count) {
		
		return compareText(prefix.substring(0, Math.min(count, prefix.length())),
			(value == null ? "" : value.substring(0, Math.min(count, value.length()))));
		
	}
	
	/**
	 * Splits a text into its trimmed, non-empty parts.
	 * @param value The text.
	 * @param separator The separator.
	 * @param values A list to receive the parts.
	 */
	protected static void splitText(String value, String separator, StringList values) {
		
		values.clear();
		for (String part : (value == null ? "" : value).split(Pattern.quote(separator))) {
			
			if (part.trim().length() > 0) {
				
				values.add(part.trim());
				
			}
			
		}
		
	}
	
	/**
	 * Adds a name/value pair to a list.
	 * @param list A vector of <code>QueryParam</code> elements.
	 * @param name The name.
	 * @param value The value.
	 * @param replace Whether or not the pair replaces one of the same name.
	 */
	protected static void addPair(Vector list, String name, String value, boolean replace) {
		
		for (int i = 0; replace && i < list.size(); i++) {
			
			if (compareText(((QueryParam)list.get(i)).getName(), name) == 0) {
				
				list.set(i, new QueryParam(name, value));
				return;
				
			}
			
		}
		list.add(new QueryParam(name, value));
		
	}
	
	/**
	 * Refuses an empty value with 202.
	 * @param value The value.
	 * @param message The message of the error.
	 */
	protected static void requireValue(String value, String message) {
		
		if (textLength(value) == 0) {
			
			throw new DropboxException(202, message);
			
		}
		
	}
	
}
