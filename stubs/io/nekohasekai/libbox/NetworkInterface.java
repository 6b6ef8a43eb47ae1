// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

/**
 * This stub keeps setters only; libbox's generated class also has matching getters.
 */
public final class NetworkInterface {
    String name;
    int index;
    int mtu;
    int type;
    StringIterator addresses;
    StringIterator dnsServer;
    int flags;
    boolean metered;

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
