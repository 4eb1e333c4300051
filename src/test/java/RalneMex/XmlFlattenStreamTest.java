/*
 * Checks how XmlFlattenStream turns XML into rows. Each test builds a stream on a
 * DriverConnection, sets the row path and options, parses a string, and inspects the returned list
 * of Hashtable rows keyed by element path. Child text lands under "rowpath/child" and attributes
 * under "path@name", while repeated elements are joined or indexed according to MaxRepeat and
 * MultiLine. Side results such as getEmptyElements and getPathAliases are read from the same
 * stream after parse.
 */
package RalneMex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class XmlFlattenStreamTest {
   /**
    * Row path shared by most tests: each book under catalog yields one row, and expected keys are
    * built by appending to it.
    */
   private static final String B = "/catalog/book";

   /**
    * Sets the row path before any parse and leaves every other option at its default for the test
    * to change.
    */
   private static XmlFlattenStream stream(String rowPath) throws CoreException {
      XmlFlattenStream s = new XmlFlattenStream(new DriverConnection());
      s.setRowPath(rowPath);
      return s;
   }

   private static List<Hashtable<String, String>> rows(XmlFlattenStream s, String xml) throws CoreException {
      return s.parse(new StringReader(xml));
   }

   @Test
   void childrenGivePathToTextAndAttributesGivePathAtName() throws Exception {
      XmlFlattenStream s = stream(B);
      s.setIncludeAttributes(true);
      // The title text " Dune " is expected back as "Dune", so values are trimmed; the row holds
      // four keys, two children plus two attributes.
      List<Hashtable<String, String>> r = rows(s, "<catalog><book id=\"7\"><title lang=\"en\"> Dune </title><year>1965</year></book></catalog>");
      assertEquals(1, r.size());
      assertEquals("Dune", r.get(0).get(B + "/title"));
      assertEquals("1965", r.get(0).get(B + "/year"));
      assertEquals("7", r.get(0).get(B + "@id"));
      assertEquals("en", r.get(0).get(B + "/title@lang"));
      assertEquals(4, r.get(0).size());

      // Without setIncludeAttributes the same book gives only the title key, so attributes are off
      // by default.
      r = rows(stream(B), "<catalog><book id=\"7\"><title lang=\"en\">Dune</title></book></catalog>");
      assertEquals(1, r.get(0).size());

      s = stream("/c:catalog/c:book");
      s.setIncludeAttributes(true);
      // Prefixes stay as written in both row path and keys, and the xmlns:c declaration adds no
      // key, since the map holds exactly four entries.
      r = rows(s, "<c:catalog xmlns:c=\"urn:c\"><c:book id=\"1\"><c:title lang=\"en\">Dune</c:title><c:year>1965</c:year></c:book></c:catalog>");
      assertEquals(Map.of("/c:catalog/c:book/c:title", "Dune", "/c:catalog/c:book/c:title@lang", "en",
            "/c:catalog/c:book/c:year", "1965", "/c:catalog/c:book@id", "1"), r.get(0));
   }

   @Test
   void repeatedChildGivesJoinedValueAndIndexedCopiesUpToMaxRepeat() throws Exception {
      String xml = "<catalog><book><tag>a</tag><tag>b</tag><tag>c</tag></book></catalog>";
      XmlFlattenStream s = stream(B);
      Hashtable<String, String> row = rows(s, xml).get(0);
      // By default the three tag siblings join with CRLF under one unindexed key, and that joined
      // path is reported in getEmptyElements.
      assertEquals("a\r\nb\r\nc", row.get(B + "/tag"));
      assertNull(row.get(B + "/tag[0]"));
      assertTrue(s.getEmptyElements().containsKey(B + "/tag"));

      s = stream(B);
      // MaxRepeat 2 adds indexed copies tag[0] and tag[1] only, so the third sibling, index 2, has
      // none.
      s.setMaxRepeat(2);
      row = rows(s, xml).get(0);
      assertEquals("a", row.get(B + "/tag[0]"));
      assertEquals("b", row.get(B + "/tag[1]"));
      assertNull(row.get(B + "/tag[2]"));

      s = stream(B);
      // MaxRepeat -1 gives an indexed copy for every repeat, so tag[2] exists, and MultiLine false
      // joins with no separator, giving "abc".
      s.setMaxRepeat(-1);
      s.setMultiLine(false);
      row = rows(s, xml).get(0);
      assertEquals("abc", row.get(B + "/tag"));
      assertEquals("c", row.get(B + "/tag[2]"));
   }

   @Test
   void repeatedNestedElementsGiveIndexedChildPaths() throws Exception {
      XmlFlattenStream s = stream(B);
      s.setMaxRepeat(-1);
      // Indexes go on the repeated parent, so name appears under author[0] and author[1], while
      // author itself joins its children's text.
      Hashtable<String, String> row = rows(s, "<catalog><book><author><name>A</name></author><author><name>B</name></author></book></catalog>").get(0);
      assertEquals("A", row.get(B + "/author[0]/name"));
      assertEquals("B", row.get(B + "/author[1]/name"));
      assertEquals("A\r\nB", row.get(B + "/author"));
   }

   @Test
   void arrayStyleGivesNestedPathsOrOneValueListedAsEmptyElement() throws Exception {
      String xml = "<catalog><book><author><first>Frank</first><last>Herbert</last></author></book></catalog>";
      XmlFlattenStream s = stream(B);
      // Array style is on by default: nested children get their own paths, and the parent has
      // neither a value nor an empty-element entry.
      Hashtable<String, String> row = rows(s, xml).get(0);
      assertEquals("Frank", row.get(B + "/author/first"));
      assertEquals("Herbert", row.get(B + "/author/last"));
      assertNull(row.get(B + "/author"));
      assertTrue(s.getEmptyElements().isEmpty());

      s = stream(B);
      // Turning array style off collapses the author subtree into one CRLF-joined value and lists
      // that path as an empty element.
      s.setUseArrayStyle(false);
      row = rows(s, xml).get(0);
      assertEquals("Frank\r\nHerbert", row.get(B + "/author"));
      assertNull(row.get(B + "/author/first"));
      assertTrue(s.getEmptyElements().containsKey(B + "/author"));
   }

   @Test
   void nullifyEmptyGivesNullForNilElements() throws Exception {
      String xml = "<catalog xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><book><price xsi:nil=\"true\"/><title>Dune</title></book></catalog>";
      // An xsi:nil element gives "" by default; with NullifyEmpty its key is absent so get returns
      // null, while other values stay.
      assertEquals("", rows(stream(B), xml).get(0).get(B + "/price"));

      XmlFlattenStream s = stream(B);
      s.setNullifyEmpty(true);
      Hashtable<String, String> row = rows(s, xml).get(0);
      assertNull(row.get(B + "/price"));
      assertEquals("Dune", row.get(B + "/title"));
   }

   @Test
   void trackPathsMapsVisiblePathsToNameBasedPaths() throws Exception {
      XmlFlattenStream s = stream("/c:catalog/c:book");
      // TrackPaths maps each prefixed path, including ancestors above the row path, to its
      // prefix-free form; without it the alias map stays empty.
      s.setTrackPaths(true);
      Hashtable<String, String> row = rows(s, "<c:catalog xmlns:c=\"urn:c\"><c:book><c:title>Dune</c:title></c:book></c:catalog>").get(0);
      assertEquals("Dune", row.get("/c:catalog/c:book/c:title"));
      assertEquals("/catalog/book/title", s.getPathAliases().get("/c:catalog/c:book/c:title"));
      assertEquals("/catalog", s.getPathAliases().get("/c:catalog"));

      s = stream(B);
      rows(s, "<catalog><book><title>Dune</title></book></catalog>");
      assertTrue(s.getPathAliases().isEmpty());
   }

   @Test
   void everyRowComesOutOnceInDocumentOrderAroundTheBufferLimit() throws Exception {
      // Counts 1 and 5 against a buffer limit of 2 cover fewer rows than the limit and more than
      // twice it; the leading name element lies outside any row and must add none.
      for (int count : new int[] {1, 5}) {
         StringBuilder xml = new StringBuilder("<catalog><name>shelf</name>");
         for (int i = 0; i < count; i++) {
            xml.append("<book><n>").append(i).append("</n></book>");
         }

         XmlFlattenStream s = stream(B);
         s.setBufferLimit(2);
         List<Hashtable<String, String>> r = rows(s, xml.append("</catalog>").toString());
         assertEquals(count, r.size());
         for (int i = 0; i < count; i++) {
            assertEquals(String.valueOf(i), r.get(i).get(B + "/n"));
         }
      }
   }

   @Test
   void setElementMapIsRefused() throws Exception {
      CoreException e = assertThrows(CoreException.class, () -> stream(B).setElementMap(new Hashtable()));
      assertEquals("XmlStreamFlatten", e.getCode());
   }

   @Test
   void anErrorKeptWhileReadingAnElementFailsTheParse() throws Exception {
      CoreException boom = new CoreException("Test", "bad value");
      // putValue throws on the second book's value, so parsing fails mid-document; the same
      // exception instance must surface at buffer limits 1 and 100, and the stream must parse
      // cleanly afterwards.
      XmlFlattenStream s = new XmlFlattenStream(new DriverConnection()) {
         @Override
         protected void putValue(String key, String value) throws CoreException {
            if ("2".equals(value)) {
               throw boom;
            }
            super.putValue(key, value);
         }
      };
      s.setRowPath(B);
      s.setBufferLimit(1);
      String xml = "<catalog><book><n>1</n></book><book><n>2</n></book><book><n>3</n></book></catalog>";
      assertSame(boom, assertThrows(CoreException.class, () -> rows(s, xml)));

      s.setBufferLimit(100);
      assertSame(boom, assertThrows(CoreException.class, () -> rows(s, xml)));
      assertEquals(List.of(Map.of(B + "/n", "1")), rows(s, "<catalog><book><n>1</n></book></catalog>"));
   }

   @Test
   void malformedXmlFailsWithCoreException() throws Exception {
      CoreException e = assertThrows(CoreException.class, () -> rows(stream(B), "<catalog><book></catalog>"));
      assertEquals("XmlStream", e.getCode());

      XmlFlattenStream s = stream(B);
      // Trailing text after the root fails the parse although two rows were complete; the next
      // parse on the same stream returns only its own two rows, so nothing carries over.
      assertThrows(CoreException.class, () -> rows(s, "<catalog><book><id>9</id></book><book><id>8</id></book></catalog>junk"));
      List<Hashtable<String, String>> r = rows(s, "<catalog><book><id>1</id></book><book><id>2</id></book></catalog>");
      assertEquals(List.of(Map.of(B + "/id", "1"), Map.of(B + "/id", "2")), r);
   }
}
