/*
 * RecordSink extension that declares writes of binary ranges, indexed text and labels, named
 * entries, pairs, flag arrays and a six-field record, plus opening and closing an index.
 */
package RalneMex;

public interface RecordWriter extends RecordSink {
   void writeBinary(int index, long offset, int length, byte[] data);

   void writeIndexedLabel(String name, int index, String label);

   void writeEntry(int index, String name, String value);

   void setTextAt(int index, String text);

   void setIndexedText(String name, int index, String text);

   void appendTextAt(int index, String text);

   void openIndex(int index);

   void closeIndex(int index);

   void setLabelAt(int index, String label);

   void writeFlags(String name, boolean[] flags);

   void writeRecord(String first, String second, String third, String fourth, String fifth, boolean flag);

   void putPair(String name, String value);
}
