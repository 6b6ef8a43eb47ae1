package adapters;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Hands a list of interfaces to libbox one at a time.
 */
public final class ListAdapter implements NetworkInterfaceIterator {
    public final int kind;
    private final Iterator<NetworkInterface> iterator;

    public ListAdapter(List<NetworkInterface> list, int kind) {
        this.kind = kind;
        this.iterator = list.iterator();
    }

    @Override
    public final boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public final NetworkInterface next() {
        return iterator.next();
    }
}
