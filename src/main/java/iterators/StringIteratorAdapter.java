package iterators;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;

/**
 * Hands strings to libbox one at a time.
 */
public final class StringIteratorAdapter implements StringIterator {
    private final Iterator<String> iterator;

    public StringIteratorAdapter(Iterator<String> iterator) {
        this.iterator = iterator;
    }

    @Override
    public final boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public final String next() {
        return iterator.next();
    }
}
