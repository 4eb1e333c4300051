/*
 * Parses a run of same-type children from the sequence content, each made fresh by the factory,
 * until the content end or until a child parses as absent.
 */
package RalneMex;

import java.util.Vector;
import java.util.function.Supplier;

/**
 * A SEQUENCE OF or SET OF elements of one type.
 */
class ElementList<T extends Asn1Element> extends Asn1Element {
    final Vector<T> elements = new Vector<>();
    private final Supplier<T> factory;

    ElementList(int tag, Supplier<T> factory) {
        this.tag = tag;
        this.factory = factory;
    }

    int size() {
        return elements.size();
    }

    T get(int index) {
        return elements.get(index);
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        // Cleared first so that parsing again does not add to items from an earlier parse.
        elements.clear();
        while (p < end) {
            T item = factory.get();
            p = item.parse(b, p);
            // An absent item is not stored and ends the list early.
            if (!item.present) {
                break;
            }
            elements.add(item);
        }
        return checkEnd(b, p);
    }
}
