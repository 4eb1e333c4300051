package RalneMex;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document with the JDK's SAX parser and turns the elements at the row path into
 * rows. Paths are built from element names as written, for example /catalog/book/title; an
 * element's text is its own character data, trimmed.
 */
public abstract class XmlStreamBase {
   private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

   protected DriverConnection connection;
   protected RowBuilder rowBuilder = new RowBuilder();
   protected StringBuilder currentPath = new StringBuilder();
   protected String currentName;
   protected StringBuilder text = new StringBuilder();
   protected boolean isNil;
   protected String prefix = "";
   protected XmlAttributes attributes = new XmlAttributes();
   protected boolean includeAttributes = false;
   protected boolean wrapRoot = false;
   protected Exception error;
   private ArrayList<Hashtable<String, String>> rows = new ArrayList<Hashtable<String, String>>();
   private ArrayDeque<OpenElement> open = new ArrayDeque<OpenElement>();

   public XmlStreamBase(DriverConnection connection) throws CoreException {
      this.connection = connection;
   }

   /**
    * Sets the path of the repeating element that gives one row each, for example /catalog/book.
    */
   public void setRowPath(String rowPath) {
      this.rowBuilder.setRowPath(rowPath);
   }

   public void setIncludeAttributes(boolean value) {
      this.includeAttributes = value;
   }

   public void setWrapRoot(boolean value) {
      this.wrapRoot = value;
   }

   /**
    * Parses the document and returns its rows in document order. An error met while reading an
    * element fails the parse with that error.
    */
   public ArrayList<Hashtable<String, String>> parse(Reader reader) throws CoreException {
      this.rows = new ArrayList<Hashtable<String, String>>();
      this.rowBuilder.takeRows();
      this.open.clear();
      this.currentPath.setLength(0);
      this.error = null;
      try {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.newSAXParser().parse(new InputSource(reader), new Handler());
      } catch (SAXException ex) {
         Exception cause = ex.getException() != null ? ex.getException() : ex;
         if (cause instanceof CoreException) {
            throw (CoreException)cause;
         }

         throw new CoreException("XmlStream", cause.getMessage(), cause);
      } catch (IOException | ParserConfigurationException ex) {
         throw new CoreException("XmlStream", ex.getMessage(), ex);
      }

      return this.rows;
   }

   /**
    * Enters an element: sName is its local name, sQName its name as written, bAttributes whether it
    * has attributes.
    */
   public void startElement(String namespaceURI, String sName, String sQName, boolean bAttributes) {
      this.currentName = sQName;
      this.currentPath.append('/').append(sQName);
      try {
         this.processElement(namespaceURI, sName, sQName, bAttributes);
      } catch (CoreException ex) {
         this.error = ex;
      }
   }

   /**
    * Leaves an element; a row element closing emits its row.
    */
   public void endElement(String namespaceURI, String sName, String sQName, boolean bAttributes) throws CoreException {
      if (this.rowBuilder.hasRowPath() && this.rowBuilder.getRowPath().contentEquals(this.currentPath)) {
         this.emitRow();
      }

      this.currentPath.setLength(this.currentPath.lastIndexOf("/"));
   }

   public void endDocument() throws CoreException {
      this.onComplete();
   }

   /**
    * Hands the finished rows to the caller.
    */
   protected void emitRow() throws CoreException {
      this.rows.addAll(this.rowBuilder.takeRows());
   }

   public abstract Hashtable<String, String> getValues() throws CoreException;

   public abstract Hashtable<String, String> getEmptyElements() throws CoreException;

   public abstract Hashtable<String, String> getPathAliases() throws CoreException;

   public abstract void setElementMap(Hashtable arrayMap) throws CoreException;

   /**
    * Called once an element is entered.
    */
   protected abstract void processElement(String namespaceURI, String sName, String sQName, boolean bAttributes) throws CoreException;

   /**
    * Called with an element's text, when it is not empty, before the element is left.
    */
   protected abstract void onText(String value) throws CoreException;

   /**
    * Called at the end of the document.
    */
   protected abstract void onComplete() throws CoreException;

   /**
    * What is kept of an open element until it closes.
    */
   private static class OpenElement {
      StringBuilder text = new StringBuilder();
      boolean nil;
      boolean hasAttributes;
   }

   /**
    * Passes the parser's events to the stream; an error the stream keeps stops the parse.
    */
   private class Handler extends DefaultHandler {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
         OpenElement element = new OpenElement();
         element.nil = "true".equals(atts.getValue(XSI, "nil")) || "1".equals(atts.getValue(XSI, "nil"));
         element.hasAttributes = atts.getLength() > 0;
         XmlStreamBase.this.open.push(element);
         XmlStreamBase.this.attributes.setAttributes(atts);
         XmlStreamBase.this.isNil = element.nil;
         XmlStreamBase.this.text.setLength(0);
         XmlStreamBase.this.startElement(uri, localName, qName, element.hasAttributes);
         this.check();
      }

      @Override
      public void characters(char[] ch, int start, int length) {
         if (!XmlStreamBase.this.open.isEmpty()) {
            XmlStreamBase.this.open.peek().text.append(ch, start, length);
         }
      }

      @Override
      public void endElement(String uri, String localName, String qName) throws SAXException {
         OpenElement element = XmlStreamBase.this.open.pop();
         XmlStreamBase.this.isNil = element.nil;
         XmlStreamBase.this.text.setLength(0);
         XmlStreamBase.this.text.append(element.text.toString().trim());
         try {
            if (XmlStreamBase.this.text.length() > 0) {
               XmlStreamBase.this.onText(XmlStreamBase.this.text.toString());
            }

            XmlStreamBase.this.endElement(uri, localName, qName, element.hasAttributes);
         } catch (CoreException ex) {
            XmlStreamBase.this.error = ex;
         }

         this.check();
      }

      @Override
      public void endDocument() throws SAXException {
         try {
            XmlStreamBase.this.endDocument();
         } catch (CoreException ex) {
            XmlStreamBase.this.error = ex;
         }

         this.check();
      }

      private void check() throws SAXException {
         if (XmlStreamBase.this.error != null) {
            throw new SAXException(XmlStreamBase.this.error);
         }
      }
   }
}
