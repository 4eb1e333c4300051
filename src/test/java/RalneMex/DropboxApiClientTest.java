package RalneMex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class DropboxApiClientTest {

   private final List<String> events = new ArrayList<>();
   private boolean cancel;
   private DropboxStandIn server;
   private DropboxApiClient client;
   @TempDir
   Path dir;

   /** The client's owner, recording what it is told. */
   private class Owner implements ApiResultListener {
      public void onStatus(int code, int value, boolean[] stop) {
         events.add("status " + code + " " + value);
         stop[0] = cancel;
      }

      public void onResourceInfo(String id, String name, String pathLower, int type, String serverModified, long size,
            int access, String revision, String contentHash, boolean deleted) {
         events.add("info " + id + " " + pathLower + " " + size);
      }

      public void onSharedLinkInfo(String url, String name, String id, String pathLower, int type, int visibility, String expires) {
      }
   }

   @BeforeEach
   void start() throws Exception {
      server = new DropboxStandIn(0, "t0k");
      client = new DropboxApiClient(new Owner(), null);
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

   private String download(String path) {
      client.downloadFile(path);
      return new String(client.getUploadBytes(), UTF_8);
   }

   private FileMetadata metadata(String path) {
      client.getFileMetadata(path);
      return (FileMetadata) client.getEntries().get(0);
   }

   private List<String> listed() {
      List<String> paths = new ArrayList<>();
      for (Object entry : client.getEntries()) {
         FileMetadata m = (FileMetadata) entry;
         paths.add(m.getPathLower() + (m.isDeleted() ? " deleted" : ""));
      }
      return paths;
   }

   private static int code(Executable call) {
      return assertThrows(DropboxException.class, call).getCode();
   }

   @Test
   void createFolderGivesItsIdAndRefusesAnInvalidPathBeforeAnyRequest() {
      String id = client.createFolder("Docs/2024/");
      assertTrue(id.startsWith("id:"));
      FileMetadata folder = metadata("/docs/2024");
      assertEquals(id, folder.getId());
      assertEquals(1, folder.getType());
      assertEquals("/docs/2024", folder.getPathLower());
      // with a wrong token a request would raise 603
      client.setAuthorization("Bearer wrong");
      assertEquals(604, code(() -> client.createFolder("/")));
      assertEquals(604, code(() -> client.createFolder("/a/id:b")));
   }

   @Test
   void saveFileFromMemoryFileAndStreamInAddOverwriteAndUpdateModes() throws Exception {
      String id = save("/a.txt", "one");
      assertEquals("one", download("/a.txt"));
      assertEquals(600, code(() -> save("/a.txt", "two")));
      client.setRenameIfExists(true);
      assertNotEquals(id, save("/a.txt", "two"));
      assertEquals("two", download("/a (1).txt"));
      client.setRenameIfExists(false);

      Path local = dir.resolve("up.txt");
      Files.writeString(local, "from a file");
      client.config("Overwrite=True");
      client.config("LocalFile=" + local);
      assertEquals(id, client.saveFile("/a.txt"));
      client.config("LocalFile=");
      assertEquals("from a file", download("/a.txt"));

      client.setIfRevision(metadata("/a.txt").getRevision());
      client.setUploadStream(new ByteArrayInputStream("from a stream".getBytes(UTF_8)));
      assertEquals(id, client.saveFile("/a.txt"));
      client.setUploadStream(null);
      assertEquals("from a stream", download("/a.txt"));
      assertEquals(600, code(() -> save("/a.txt", "stale revision")));
      client.setIfRevision("");

      client.config("DateFormat=dd.MM.yyyy HH:mm");
      client.config("ClientModifiedTime=05.03.2024 10:30");
      save("/b.txt", "dated");
      assertEquals("05.03.2024 10:30", metadata("/b.txt").getClientModified());
   }

   @Test
   void getFileMetadataFillsEntriesAndTellsTheOwner() {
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
      assertEquals(List.of("info " + id + " /report.txt 5"), events);
   }

   @Test
   void downloadFileIntoMemoryFileAndStreamAndResumedFromStartByte() throws Exception {
      save("/d.txt", "0123456789");
      assertEquals("0123456789", download("/d.txt"));
      client.config("StartByte=4");
      assertEquals("456789", download("/d.txt"));

      Path local = dir.resolve("d.txt");
      Files.writeString(local, "0123");
      client.config("LocalFile=" + local);
      client.downloadFile("/d.txt");
      assertEquals("0123456789", Files.readString(local));

      client.config("StartByte=0");
      client.config("LocalFile=");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      client.setOutputStream(out);
      events.clear();
      client.downloadFile("/d.txt");
      assertEquals("0123456789", out.toString(UTF_8));
      assertEquals("status 2 100", events.get(events.size() - 1));
   }

   @Test
   void downloadOfAFolderNeedsAllowFolderDownloadsAndTheOwnerCanCancel() {
      client.createFolder("/f");
      assertEquals(607, code(() -> client.downloadFile("/f")));
      save("/f/x.txt", "x");
      cancel = true;
      assertEquals(602, code(() -> client.downloadFile("/f/x.txt")));
   }

   @Test
   void listFolderPagesThroughFolderCursorThenListsChangesSinceNextChangeMarker() {
      for (String name : List.of("a", "b", "c", "d", "e")) {
         save("/l/" + name, name);
      }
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
      assertFalse(client.getNextChangeMarker().isEmpty());
      client.deleteFile("/l/a");
      client.listFolder("/l");
      assertEquals(List.of("/l/a deleted"), listed());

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
      assertEquals(List.of("/r/sub", "/r/sub/deep", "/r/top"), listed());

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
      client.setContinueCursor(client.getFolderCursor());
      client.listFolderContinue("/r");
      assertEquals(List.of("/r/top"), listed());
      assertEquals("", client.getContinueCursor());
   }

   @Test
   void copyMoveAndDeleteWithAndWithoutPermanentlyDelete() {
      String id = save("/c/x", "x");
      String copy = client.copyFile("/c/x", "/c/y");
      assertNotEquals(id, copy);
      assertEquals("x", download("/c/y"));
      client.moveFile("/c/y", "/m/z");
      assertEquals(copy, metadata("/m/z").getId());
      assertEquals(600, code(() -> client.getFileMetadata("/c/y")));

      client.deleteFile("/c/x");
      assertEquals(600, code(() -> client.getFileMetadata("/c/x")));
      client.config("IncludeDeleted=True");
      assertTrue(metadata("/c/x").isDeleted());
      client.config("PermanentlyDelete=True");
      client.deleteFile("/m/z");
      assertEquals(600, code(() -> client.getFileMetadata("/m/z")));
   }

   @Test
   void callEndpointStoresAndParsesTheResponseAndTakesOnlyGetOrPost() {
      save("/e.txt", "abc");
      client.callEndpoint("POST", "files/get_metadata", "{\"path\":\"/e.txt\"}");
      assertTrue(new String(client.getUploadBytes(), UTF_8).contains("\"name\":\"e.txt\""));
      assertTrue(client.findJson("/json/size"));
      assertEquals(3, client.jsonLong());
      client.callEndpoint("post", "/users/get_space_usage", "");
      assertTrue(client.findJson("/json/used"));
      assertEquals(3, client.jsonLong());
      assertEquals(202, code(() -> client.callEndpoint("PUT", "files/get_metadata", "{}")));
   }

   @Test
   void addHeaderPairsReachTheRequestAsQueryParameters() {
      client.setAuthorization("");
      assertEquals(603, code(() -> client.createFolder("/h")));
      client.addHeader("authorization", "Bearer t0k");
      String id = client.createFolder("/h");
      assertEquals(id, metadata("/h").getId());
   }

   @Test
   void configReachesAccessPropertyAndTheBaseAndResetRestoresDefaults() {
      client.config("MaxResults=25");
      assertEquals("25", client.config("maxresults"));
      assertEquals(202, code(() -> client.config("MaxResults=0")));
      assertEquals(202, code(() -> client.config("RenameIfExists=maybe")));
      client.config("LocalFile=/tmp/x.bin");
      assertEquals("/tmp/x.bin", client.config("LocalFile"));
      assertEquals(202, code(() -> client.config("NoSuchSetting")));
      client.reset();
      assertEquals("-1", client.config("MaxResults"));
      assertEquals("", client.config("LocalFile"));
      assertEquals("True", client.config("IncludeMounted"));
   }

   @Test
   void serverErrorsRaise600WithTheTagAndAWrongTokenRaises603() {
      DropboxException e = assertThrows(DropboxException.class, () -> client.getFileMetadata("/missing"));
      assertEquals(600, e.getCode());
      assertEquals("Server Error [path]: path/not_found/", e.getMessage());
      client.setAuthorization("Bearer wrong");
      assertEquals(603, code(() -> client.listFolder("")));
   }
}
