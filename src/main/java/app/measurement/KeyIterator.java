package app.measurement;

import java.util.Iterator;

/**
 * Read-only iteration over the keys of an EventParams' values bundle. Removal is rejected.
 */
public final class KeyIterator implements Iterator {
    public Iterator<String> keys;

    public KeyIterator(EventParams map) {
        this.keys = map.values.keySet().iterator();
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.keys.hasNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        return this.keys.next();
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Remove not supported");
    }
}
