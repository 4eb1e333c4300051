/*
 * Runs the client end to end against a local server object that is rebuilt for every test,
 * checking results through return values, getters and the numeric code of each DropboxException
 * thrown. The Owner listener appends every status, resource and shared-link callback to the shared
 * events list, and it answers each status callback with the cancel field, which lets a test abort
 * a transfer midway. The helpers wrap saving, downloading, metadata lookup and listing so that
 * tests can compare plain strings. Most tests build their state through several calls in order, so
 * later assertions rely on earlier saves, config settings and cursors.
 */
package RalneMex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class DropboxApiClientTest {

   /**
    * Filled by the Owner callbacks in the order they arrive; tests clear it just before the step
    * whose callbacks they compare.
    */
   private final List<String> events = new ArrayList<>();
   /**
    * Copied into stop[0] on every status callback, so setting it true makes the next transfer end
    * with code 602.
    */
   private boolean cancel;
   private DropboxStandIn server;
   private DropboxApiClient client;
   /**
    * JUnit supplies a new empty directory for each test, used for LocalFile targets.
    */
   @TempDir
   Path dir;

   /** The client's owner, recording what it is told. */
   private class Owner implements ApiResultListener {
      /**
       * stop is a one-element out array, and writing cancel into it is the listener's only way to
       * answer.
       */
      public void onStatus(int code, int value, boolean[] stop) {
         events.add("status " + code + " " + value);
         stop[0] = cancel;
      }

      public void onResourceInfo(String id, String name, String pathLower, int type, String serverModified, long size,
            int access, String revision, String contentHash, boolean deleted) {
         events.add("info " + id + " " + pathLower + " " + size);
      }

      public void onSharedLinkInfo(String url, String name, String id, String pathLower, int type, int visibility, String expires) {
         // An empty expiry still leaves the trailing space, as in the expected "link /s/a.txt 0 0
         // ".
         events.add("link " + pathLower + " " + type + " " + visibility + " " + expires);
      }
   }

   @BeforeEach
   void start() throws Exception {
      // The token given here must match the Bearer value set below; a different token makes
      // requests fail with 603.
      server = new DropboxStandIn(0, "t0k");
      client = new DropboxApiClient(new Owner(), null);
      // The client reaches the server only through this ServerUrl setting, so any test that calls
      // reset must set it again.
      client.config("ServerUrl=" + server.url());
      client.setAuthorization("Bearer t0k");
   }

   @AfterEach
   void stop() {
      server.stop();
   }

   private String save(String path, String text) {
      client.setUploadBytes(text.getBytes(UTF_8));
      return client.saveFile(path);
   }

   /**
    * With no LocalFile and no output stream set, the downloaded content is read back through
    * getUploadBytes.
    */
   private String download(String path) {
      client.downloadFile(path);
      return new String(client.getUploadBytes(), UTF_8);
   }

   private FileMetadata metadata(String path) {
      client.getFileMetadata(path);
      // The test of getFileMetadata asserts that it leaves exactly one entry, and this cast
      // assumes that entry is a FileMetadata.
      return (FileMetadata) client.getEntries().get(0);
   }

   private List<String> listed() {
      List<String> paths = new ArrayList<>();
      for (Object entry : client.getEntries()) {
         FileMetadata m = (FileMetadata) entry;
         // Deleted entries get a " deleted" suffix so that one list comparison covers both the
         // path and the deletion state.
         paths.add(m.getPathLower() + (m.isDeleted() ? " deleted" : ""));
      }
      return paths;
   }

   private static int code(Executable call) {
      // Fails the test if the call returns normally or throws any other exception type.
      return assertThrows(DropboxException.class, call).getCode();
   }

   @Test
   void createFolderGivesItsIdAndRefusesAnInvalidPathBeforeAnyRequest() {
      // A mixed-case path with no leading slash and a trailing slash is stored under a lower-case
      // pathLower that has a leading slash and no trailing slash.
      String id = client.createFolder("Docs/2024/");
      assertTrue(id.startsWith("id:"));
      FileMetadata folder = metadata("/docs/2024");
      assertEquals(id, folder.getId());
      // Type 1 marks a folder, while a saved file reports 0.
      assertEquals(1, folder.getType());
      assertEquals("/docs/2024", folder.getPathLower());
      // with a wrong token a request would raise 603
      client.setAuthorization("Bearer wrong");
      // Both the root and a path with an "id:" segment after the first are refused with 604 rather
      // than 603, so the check runs before the wrong token is ever sent.
      assertEquals(604, code(() -> client.createFolder("/")));
      assertEquals(604, code(() -> client.createFolder("/a/id:b")));
   }

   @Test
   void saveFileFromMemoryFileAndStreamInAddOverwriteAndUpdateModes() throws Exception {
      String id = save("/a.txt", "one");
      assertEquals("one", download("/a.txt"));
      // Without RenameIfExists or Overwrite, a second save to the same path is rejected by the
      // server with 600.
      assertEquals(600, code(() -> save("/a.txt", "two")));
      client.setRenameIfExists(true);
      assertNotEquals(id, save("/a.txt", "two"));
      // With RenameIfExists, the clashing upload is stored as "a (1).txt" and gets its own id.
      assertEquals("two", download("/a (1).txt"));
      client.setRenameIfExists(false);

      Path local = dir.resolve("up.txt");
      Files.writeString(local, "from a file");
      client.config("Overwrite=True");
      client.config("LocalFile=" + local);
      // Overwrite keeps the existing id, and the stored text comes from LocalFile even though the
      // upload bytes still hold the last download.
      assertEquals(id, client.saveFile("/a.txt"));
      // Cleared before the download, because a download with LocalFile set writes into that file
      // instead of memory.
      client.config("LocalFile=");
      assertEquals("from a file", download("/a.txt"));

      // With IfRevision set to the current revision, the save succeeds; it fails with 600 at the
      // later save, because by then the revision has moved on.
      client.setIfRevision(metadata("/a.txt").getRevision());
      client.setUploadStream(new ByteArrayInputStream("from a stream".getBytes(UTF_8)));
      assertEquals(id, client.saveFile("/a.txt"));
      // Cleared so that later saves read the upload bytes again rather than a spent stream.
      client.setUploadStream(null);
      assertEquals("from a stream", download("/a.txt"));
      assertEquals(600, code(() -> save("/a.txt", "stale revision")));
      client.setIfRevision("");

      client.config("DateFormat=dd.MM.yyyy HH:mm");
      // The client modified time is parsed with the DateFormat pattern and is returned in that
      // same pattern.
      client.config("ClientModifiedTime=05.03.2024 10:30");
      save("/b.txt", "dated");
      assertEquals("05.03.2024 10:30", metadata("/b.txt").getClientModified());
   }

   @Test
   void getFileMetadataFillsEntriesAndTellsTheOwner() {
      // The name keeps its case, and lookup by the lower-case path still finds the file.
      String id = save("/Report.TXT", "12345");
      events.clear();
      FileMetadata m = metadata("/report.txt");
      assertEquals(1, client.getEntries().size());
      assertEquals(id, m.getId());
      assertEquals("Report.TXT", m.getName());
      assertEquals(0, m.getType());
      assertEquals(5, m.getSize());
      assertTrue(m.getRevision().startsWith("rev:"));
      assertEquals(64, m.getContentHash().length());
      // Only the single info callback from the lookup remains, because the save's callbacks were
      // cleared.
      assertEquals(List.of("info " + id + " /report.txt 5"), events);
   }

   @Test
   void downloadFileIntoMemoryFileAndStreamAndResumedFromStartByte() throws Exception {
      save("/d.txt", "0123456789");
      assertEquals("0123456789", download("/d.txt"));
      client.config("StartByte=4");
      // StartByte=4 skips the first four bytes, so "0123456789" comes back as "456789".
      assertEquals("456789", download("/d.txt"));

      Path local = dir.resolve("d.txt");
      // The local file already holds the first four bytes, so the download from StartByte 4
      // appends "456789" and the file ends up with all ten.
      Files.writeString(local, "0123");
      client.config("LocalFile=" + local);
      client.downloadFile("/d.txt");
      assertEquals("0123456789", Files.readString(local));

      // Reset first, so the stream receives the whole content and not only the part from byte 4.
      client.config("StartByte=0");
      client.config("LocalFile=");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      client.setOutputStream(out);
      events.clear();
      client.downloadFile("/d.txt");
      assertEquals("0123456789", out.toString(UTF_8));
      // The last status callback of a finished download is "status 2 100".
      assertEquals("status 2 100", events.get(events.size() - 1));
   }

   @Test
   void downloadPutsBackTheExtraHeadersSetBeforeIt() {
      save("/h.txt", "0123456789");
      client.setOtherHeaders("X-Trace: 1");
      assertEquals("0123456789", download("/h.txt"));
      // The extra headers read back exactly as set, after both a full download and a ranged one.
      assertEquals("X-Trace: 1", client.getOtherHeaders());
      client.config("StartByte=4");
      assertEquals("456789", download("/h.txt"));
      assertEquals("X-Trace: 1", client.getOtherHeaders());
      client.config("StartByte=0");
      assertEquals("0123456789", download("/h.txt"));
   }

   @Test
   void downloadOfAFolderNeedsAllowFolderDownloadsAndTheOwnerCanCancel() {
      client.createFolder("/f");
      // Downloading a folder without AllowFolderDownloads fails with 607.
      assertEquals(607, code(() -> client.downloadFile("/f")));
      save("/f/x.txt", "x");
      cancel = true;
      // Once cancel is true, the first status callback stops the download and the client throws
      // 602.
      assertEquals(602, code(() -> client.downloadFile("/f/x.txt")));
   }

   @Test
   void listFolderPagesThroughFolderCursorThenListsChangesSinceNextChangeMarker() {
      for (String name : List.of("a", "b", "c", "d", "e")) {
         save("/l/" + name, name);
      }
      // With five files and two results per call, the pages hold 2, 2 and 1 entries, which gives
      // three calls with the same path while the folder cursor is non-empty.
      client.config("MaxResults=2");
      List<String> paths = new ArrayList<>();
      int pages = 0;
      do {
         client.listFolder("/l");
         pages++;
         paths.addAll(listed());
      } while (!client.getFolderCursor().isEmpty());
      assertEquals(3, pages);
      assertEquals(List.of("/l/a", "/l/b", "/l/c", "/l/d", "/l/e"), paths);
      // After the last page, a change marker is kept, and the next listFolder returns only changes
      // since that marker, such as the deletion below.
      assertFalse(client.getNextChangeMarker().isEmpty());
      client.deleteFile("/l/a");
      client.listFolder("/l");
      assertEquals(List.of("/l/a deleted"), listed());

      // This moves the marker to the current state without listing anything, so only the file
      // saved afterwards is reported.
      client.getLatestFolderCursor("/l");
      save("/l/f", "f");
      client.listFolder("/l");
      assertEquals(List.of("/l/f"), listed());
   }

   @Test
   void listFolderContinueRecurseSubfoldersAndIncludeDeleted() {
      save("/r/top", "t");
      save("/r/sub/deep", "d");
      save("/r/gone", "g");
      client.deleteFile("/r/gone");
      client.config("RecurseSubfolders=True");
      client.listFolder("/r");
      // Recursion lists the subfolder and its child in path order, and the deleted file stays
      // hidden until IncludeDeleted is set.
      assertEquals(List.of("/r/sub", "/r/sub/deep", "/r/top"), listed());

      // Cleared so that listFolder lists the folder afresh instead of returning changes since the
      // earlier marker.
      client.setNextChangeMarker("");
      client.config("RecurseSubfolders=False");
      client.config("IncludeDeleted=True");
      client.listFolder("/r");
      assertEquals(List.of("/r/gone deleted", "/r/sub", "/r/top"), listed());

      client.setNextChangeMarker("");
      client.config("IncludeDeleted=False");
      client.config("MaxResults=1");
      client.listFolder("/r");
      assertEquals(List.of("/r/sub"), listed());
      // The folder cursor from the one-result page is handed over as the continue cursor, and
      // after the last entry that cursor comes back empty.
      client.setContinueCursor(client.getFolderCursor());
      client.listFolderContinue("/r");
      assertEquals(List.of("/r/top"), listed());
      assertEquals("", client.getContinueCursor());
   }

   @Test
   void copyMoveAndDeleteWithAndWithoutPermanentlyDelete() {
      String id = save("/c/x", "x");
      String copy = client.copyFile("/c/x", "/c/y");
      // A copy gets a new id, while a move keeps the id of its source.
      assertNotEquals(id, copy);
      assertEquals("x", download("/c/y"));
      client.moveFile("/c/y", "/m/z");
      assertEquals(copy, metadata("/m/z").getId());
      assertEquals(600, code(() -> client.getFileMetadata("/c/y")));

      client.deleteFile("/c/x");
      assertEquals(600, code(() -> client.getFileMetadata("/c/x")));
      client.config("IncludeDeleted=True");
      // A deleted file is visible to metadata only while IncludeDeleted is on.
      assertTrue(metadata("/c/x").isDeleted());
      client.config("PermanentlyDelete=True");
      client.deleteFile("/m/z");
      // With PermanentlyDelete, the file stays unfound even though IncludeDeleted is still on.
      assertEquals(600, code(() -> client.getFileMetadata("/m/z")));
   }

   @Test
   void callEndpointStoresAndParsesTheResponseAndTakesOnlyGetOrPost() {
      save("/e.txt", "abc");
      // The raw response is stored in the upload bytes and parsed, so findJson and jsonLong read
      // fields under "/json/".
      client.callEndpoint("POST", "files/get_metadata", "{\"path\":\"/e.txt\"}");
      assertTrue(new String(client.getUploadBytes(), UTF_8).contains("\"name\":\"e.txt\""));
      assertTrue(client.findJson("/json/size"));
      assertEquals(3, client.jsonLong());
      // A lower-case method and a leading slash are accepted; "used" is 3 because the only saved
      // file holds three bytes.
      client.callEndpoint("post", "/users/get_space_usage", "");
      assertTrue(client.findJson("/json/used"));
      assertEquals(3, client.jsonLong());
      // Methods other than GET or POST are refused with 202.
      assertEquals(202, code(() -> client.callEndpoint("PUT", "files/get_metadata", "{}")));
   }

   @Test
   void addHeaderPairsReachTheRequestAsQueryParameters() {
      // With no Authorization value, the request fails with 603, and the pair added next supplies
      // the token instead.
      client.setAuthorization("");
      assertEquals(603, code(() -> client.createFolder("/h")));
      client.addHeader("authorization", "Bearer t0k");
      String id = client.createFolder("/h");
      assertEquals(id, metadata("/h").getId());
   }

   @Test
   void configReachesAccessPropertyAndTheBaseAndResetRestoresDefaults() {
      client.config("MaxResults=25");
      // A name without "=" reads the setting back, and the name matches regardless of case.
      assertEquals("25", client.config("maxresults"));
      // Out-of-range numbers, non-boolean flags and unknown names all raise 202.
      assertEquals(202, code(() -> client.config("MaxResults=0")));
      assertEquals(202, code(() -> client.config("RenameIfExists=maybe")));
      client.config("LocalFile=/tmp/x.bin");
      assertEquals("/tmp/x.bin", client.config("LocalFile"));
      assertEquals(202, code(() -> client.config("NoSuchSetting")));
      client.reset();
      // reset restores each default, including -1 for MaxResults and True for IncludeMounted.
      assertEquals("-1", client.config("MaxResults"));
      assertEquals("", client.config("LocalFile"));
      assertEquals("True", client.config("IncludeMounted"));
   }

   @Test
   void serverErrorsRaise600WithTheTagAndAWrongTokenRaises603() {
      DropboxException e = assertThrows(DropboxException.class, () -> client.getFileMetadata("/missing"));
      assertEquals(600, e.getCode());
      // The message carries the error tag in brackets, followed by the server's error path.
      assertEquals("Server Error [path]: path/not_found/", e.getMessage());
      client.setAuthorization("Bearer wrong");
      assertEquals(603, code(() -> client.listFolder("")));
   }

   @Test
   void sharedLinksAreCreatedWithTheirVisibilityListedPageByPageAndRevoked() {
      save("/s/a.txt", "a");
      save("/s/b.txt", "b");
      client.createFolder("/s/c");
      String a = client.createSharedLink("/s/a.txt");
      client.config("CreateLinkVisibility=1");
      String b = client.createSharedLink("s/b.txt");
      client.config("CreateLinkVisibility=2");
      client.setAuthorization("Bearer wrong");
      // With a wrong token, this call fails with 202 rather than 603.
      assertEquals(202, code(() -> client.createSharedLink("/s/c")));
      client.setAuthorization("Bearer t0k");
      client.config("CreateLinkPassword=pw");
      client.config("CreateLinkExpiration=2030-01-02T03:04:05Z");
      String c = client.createSharedLink("/s/c");
      // Every link starts with the server URL, and each call gives a distinct link.
      assertTrue(a.startsWith(server.url()) && !a.equals(b) && !b.equals(c));

      client.listSharedLinks("/s/b.txt");
      assertEquals(1, client.getSharedLinks().size());
      assertEquals(b, ((SharedLinkInfo) client.getSharedLinks().get(0)).getUrl());
      // With linkPage set on the server, three links take two calls: the first leaves a cursor,
      // and the second empties it while AppendResults adds its entries to the first page's.
      server.linkPage = 2;
      client.config("AppendResults=True");
      events.clear();
      client.listSharedLinks("");
      assertFalse(client.getSharedLinkCursor().isEmpty());
      client.listSharedLinks("");
      assertEquals("", client.getSharedLinkCursor());
      assertEquals(3, client.getSharedLinks().size());
      assertEquals(c, ((SharedLinkInfo) client.getSharedLinks().get(2)).getUrl());
      // Each event shows the type (0 for the files, 1 for the folder), the visibility configured
      // at creation, and an expiry only for the link that set one.
      assertEquals(List.of("link /s/a.txt 0 0 ", "link /s/b.txt 0 1 ", "link /s/c 1 2 2030-01-02T03:04:05Z"), events);

      client.revokeSharedLink(a);
      client.listSharedLinks("");
      assertEquals(2, client.getSharedLinks().size());
      // Revoking a link that is already gone fails with 600, and revoking an empty URL fails with
      // 202.
      assertEquals(600, code(() -> client.revokeSharedLink(a)));
      assertEquals(202, code(() -> client.revokeSharedLink("")));
   }

   @Test
   void listRevisionsByPathAndByIdThenRestoreAndDownloadARevision() {
      String id = save("/v.txt", "one");
      client.config("Overwrite=True");
      // Overwrite keeps one id, so the three saves produce three revisions of the same file.
      save("/v.txt", "two");
      save("/v.txt", "three");
      client.listRevisions("/v.txt");
      List<String> revisions = new ArrayList<>();
      for (Object entry : client.getEntries()) {
         FileMetadata m = (FileMetadata) entry;
         assertEquals(id, m.getId());
         revisions.add(m.getRevision());
      }
      assertEquals(3, revisions.size());
      assertTrue(revisions.get(2).startsWith("rev:"));
      // Revisions come newest first: entry 0 is five bytes long, which matches "three", and index
      // 2 is the oldest, "one".
      assertEquals(5, ((FileMetadata) client.getEntries().get(0)).getSize());
      client.config("MaxRevisionResults=2");
      client.listRevisions(id);
      // The limit of two gives the two newest revisions, whether the file is named by path or by
      // id.
      assertEquals(revisions.subList(0, 2), client.getEntries().stream().map(e -> ((FileMetadata) e).getRevision()).toList());
      client.config("ListRevisionsMode=2");
      // ListRevisionsMode 2 with a path fails with 600, while mode 1 with the id succeeds.
      assertEquals(600, code(() -> client.listRevisions("/v.txt")));
      client.config("ListRevisionsMode=1");
      client.listRevisions(id);
      assertEquals(2, client.getEntries().size());

      // A revision string given as the path downloads that revision's content.
      assertEquals("two", download(revisions.get(1)));
      assertEquals(id, client.restoreFile(revisions.get(2), "/v.txt"));
      assertEquals("one", download("/v.txt"));
      // A path where a revision is expected is refused with 604.
      assertEquals(604, code(() -> client.restoreFile("/v.txt", "/w.txt")));
   }

   @Test
   void searchFiltersByStatusNameCategoryAndExtensionAndPagesThroughSearchCursor() {
      for (String path : List.of("/q/report.pdf", "/q/report.txt", "/q/photos/report.png", "/q/notes.txt", "/q/old report.txt")) {
         save(path, "x");
      }
      client.deleteFile("/q/old report.txt");
      save("/other/report.txt", "x");
      // The query matches regardless of case and only within /q; the deleted file is left out, and
      // results come in path order.
      client.search("/q", "REPORT");
      assertEquals(List.of("/q/photos/report.png", "/q/report.pdf", "/q/report.txt"), listed());
      client.search("q", "photos");
      assertEquals(List.of("/q/photos", "/q/photos/report.png"), listed());
      client.setSearchFilenameOnly(true);
      // Without SearchFilenameOnly, a match anywhere in the path also returns the file inside
      // photos; with it, only the folder whose name matches is returned.
      client.search("/q", "photos");
      assertEquals(List.of("/q/photos"), listed());
      // SearchMode 1 returns only the deleted match.
      client.setSearchMode(1);
      client.search("/q", "report");
      assertEquals(List.of("/q/old report.txt deleted"), listed());
      client.setSearchMode(0);
      client.setFileCategories("pdf,image");
      // An empty path searches everywhere, filtered here by category and below by extension.
      client.search("", "report");
      assertEquals(List.of("/q/photos/report.png", "/q/report.pdf"), listed());
      client.setFileCategories("");
      client.setFileExtensions("txt");
      client.search("", "report");
      assertEquals(List.of("/other/report.txt", "/q/report.txt"), listed());

      client.setFileExtensions("");
      client.config("MaxSearchResults=2");
      client.config("AppendResults=True");
      // With two results per call and AppendResults, the second call adds the remaining match and
      // empties the search cursor.
      client.search("/q", "report");
      assertEquals(2, client.getEntries().size());
      client.search("/q", "report");
      assertEquals(List.of("/q/photos/report.png", "/q/report.pdf", "/q/report.txt"), listed());
      assertEquals("", client.getSearchCursor());
   }

   @Test
   void refreshAccountInfoFillsTheAccountOfAnIndividualAndOfATeamMember() {
      save("/u.txt", "12345");
      client.refreshAccountInfo();
      AccountInfo info = client.getAccountInfo();
      assertEquals(List.of("Dana", "Miller", "Dana Miller", "dana.miller@example.com", "DE"),
            List.of(info.getGivenName(), info.getSurname(), info.getDisplayName(), info.getEmail(), info.getCountry()));
      assertTrue(info.getAccountId().startsWith("dbid:"));
      assertEquals(0, info.getAccountType());
      assertEquals("3001", client.config("AccountRootNamespace"));
      assertEquals("3001", client.config("AccountHomeNamespace"));
      assertEquals("", client.config("AccountHomePath"));
      // Used is 5 because one five-byte file is stored, and the individual allocation is
      // 2147483648 bytes, which is 2 GiB.
      assertEquals(5, info.getUsed());
      assertEquals(2147483648L, info.getAllocated());
      assertEquals("", info.getTeamName());

      server.team = "Acme";
      client.refreshAccountInfo();
      // Once the server reports a team, the same AccountInfo object switches to account type 2 and
      // gains the team ids.
      assertEquals(2, info.getAccountType());
      assertEquals("Acme", info.getTeamName());
      assertTrue(info.getTeamId().startsWith("dbtid:") && info.getTeamMemberId().startsWith("dbmid:"));
      assertEquals("3000", client.config("AccountRootNamespace"));
      // For the team member, the home path is the display name with a leading slash.
      assertEquals("/Dana Miller", client.config("AccountHomePath"));
      assertEquals(5, info.getTeamUsed());
      assertEquals(1099511627776L, info.getTeamAllocated());
      // The allocation becomes the team's 1099511627776 bytes, which is 1 TiB, and the team usage
      // equals the member's 5 bytes.
      assertEquals(info.getTeamAllocated(), info.getAllocated());
   }

   @Test
   void waitForChangesWithoutAuthorizationIsWokenByAChangeOrTimesOut() throws Exception {
      // Without a folder cursor, waiting fails with 202; with one, a timeout of 29 is refused
      // while 30 is accepted.
      assertEquals(202, code(() -> client.waitForChanges(30)));
      client.createFolder("/w");
      client.getLatestFolderCursor("/w");
      assertEquals(202, code(() -> client.waitForChanges(29)));
      server.pollSecond = 5;
      save("/elsewhere.txt", "x");
      // A change outside /w does not end the wait, and with pollSecond 5 the call returns false.
      assertFalse(client.waitForChanges(30));

      server.pollSecond = 1000;
      // A second client with no owner saves into /w after 300 ms, and that save is what wakes the
      // waiting client.
      DropboxApiClient other = new DropboxApiClient(null, null);
      other.config("ServerUrl=" + server.url());
      other.setAuthorization("Bearer t0k");
      other.setUploadBytes(new byte[1]);
      CompletableFuture<String> change = CompletableFuture.supplyAsync(() -> {
         try {
            Thread.sleep(300);
         } catch (InterruptedException e) {
            throw new IllegalStateException(e);
         }
         return other.saveFile("/w/new.txt");
      });
      long start = System.nanoTime();
      assertTrue(client.waitForChanges(30));
      assertTrue(System.nanoTime() - start < 20_000_000_000L);
      assertTrue(change.get().startsWith("id:"));
      // The authorization value is unchanged after the wait.
      assertEquals("Bearer t0k", client.getAuthorization());
   }

   @Test
   void chunkedSaveGoesThroughAnUploadSessionAndResumesWithItsId() {
      client.config("ChunkedUpload=True");
      client.config("ChunkSize=4");
      // Ten bytes go through an upload session in chunks of four bytes.
      save("/big.txt", "0123456789");
      assertEquals("0123456789", download("/big.txt"));

      cancel = true;
      assertEquals(602, code(() -> save("/resumed.txt", "abcdefghij")));
      cancel = false;
      // The cancelled upload leaves its session id on the client, ready for a resume.
      String session = client.getUploadSessionId();
      assertTrue(session.startsWith("pid_upload_session:"));
      // reset clears every setting, so the server URL, token and chunk settings have to be set
      // again.
      client.reset();
      client.config("ServerUrl=" + server.url());
      client.setAuthorization("Bearer t0k");
      client.config("ChunkedUpload=True");
      client.config("ChunkSize=4");
      client.config("StartByte=4");
      // Resuming from StartByte 4 without a session id fails with 609; with the session id, it
      // completes and clears that id.
      assertEquals(609, code(() -> save("/resumed.txt", "abcdefghij")));
      client.setUploadSessionId(session);
      save("/resumed.txt", "abcdefghij");
      assertEquals("", client.getUploadSessionId());
      assertEquals("abcdefghij", download("/resumed.txt"));
   }

   @Test
   void downloadFileGivesAThumbnailAPreviewAnExportAndAFolderAsZip() throws Exception {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB), "png", png);
      client.setUploadBytes(png.toByteArray());
      client.saveFile("/p/pic.png");
      save("/p/t.csv", "a,b\n1,<2>");
      save("/p/notes.paper", "# Notes");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      client.setOutputStream(out);
      client.setDownloadType(1);
      client.config("ThumbnailFormat=1");
      client.config("ThumbnailSize=4");
      client.downloadFile("/p/pic.png");
      BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
      // A 640 by 200 image with ThumbnailFormat 1 and ThumbnailSize 4 gives 480 by 150, which
      // keeps the 16:5 aspect ratio.
      assertEquals(List.of(480, 150), List.of(thumbnail.getWidth(), thumbnail.getHeight()));
      // The first four bytes are the PNG signature.
      assertEquals("\u0089PNG", new String(out.toByteArray(), 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
      client.config("ThumbnailMode=2");
      client.config("ThumbnailSize=2");
      out.reset();
      client.downloadFile("/p/pic.png");
      thumbnail = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
      // ThumbnailMode 2 with size 2 gives 410 by 128: the height is set to 128 and the width
      // becomes 640 × 128 / 200 = 409.6, rounded to 410.
      assertEquals(List.of(410, 128), List.of(thumbnail.getWidth(), thumbnail.getHeight()));
      client.setDownloadType(2);
      out.reset();
      client.downloadFile("/p/t.csv");
      // Download type 2 turns the CSV into an HTML table, escaping "<" but leaving ">" as it is.
      assertEquals("<table><tr><td>a</td><td>b</td></tr><tr><td>1</td><td>&lt;2></td></tr></table>", out.toString(UTF_8));

      client.setOutputStream(null);
      client.setDownloadType(0);
      client.config("LocalFile=" + dir.resolve("notes"));
      client.downloadFile("/p/notes.paper");
      // The export gets a ".md" extension added to the LocalFile path, and LocalFile is updated to
      // the written path.
      assertEquals("# Notes", Files.readString(dir.resolve("notes.md")));
      assertEquals(dir.resolve("notes.md").toString(), client.config("LocalFile"));
      client.config("AllowFolderDownloads=True");
      client.config("LocalFile=" + dir.resolve("p.zip"));
      client.downloadFile("/p");
      try (ZipFile zip = new ZipFile(dir.resolve("p.zip").toFile())) {
         // The zip holds the folder entry first, then its files, each under the "p/" prefix.
         assertEquals(List.of("p/", "p/notes.paper", "p/pic.png", "p/t.csv"), zip.stream().map(e -> e.getName()).toList());
         assertEquals("# Notes", new String(zip.getInputStream(zip.getEntry("p/notes.paper")).readAllBytes(), UTF_8));
      }
   }

   @Test
   void namespaceIdsAndNamespacePathsAreResolvedOrRefusedAsEachCallAllows() {
      String ns = client.createFolder("/ns");
      // A folder id followed by a relative path resolves under that folder, and mixed case is
      // stored lower-cased.
      String sub = client.createFolder(ns + "/Sub/");
      assertEquals("/ns/sub", metadata(sub).getPathLower());
      String file = save(ns + "/sub/a.txt", "a");
      assertEquals(file, metadata("/ns/sub/a.txt").getId());
      client.listFolder(sub);
      assertEquals(List.of("/ns/sub/a.txt"), listed());
      // Saving to a bare file id is refused with 604 unless Overwrite is on.
      assertEquals(604, code(() -> save(file, "b")));
      client.config("Overwrite=True");
      assertEquals(file, save(file, "b"));
      assertEquals("b", download(file));
      // Copying from an id-relative path fails with 604, while copying from the plain id succeeds,
      // and a restore to an id-relative path also fails with 604.
      assertEquals(604, code(() -> client.copyFile(ns + "/sub/a.txt", "/c.txt")));
      assertNotEquals(file, client.copyFile(file, "/c.txt"));
      assertEquals(604, code(() -> client.restoreFile(metadata("/c.txt").getRevision(), ns + "/d.txt")));
   }
}
