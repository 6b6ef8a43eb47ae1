// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    // "address/prefix"; a bare address is a single host.
    RoutePrefix(String cidr) {
        int slash = cidr.indexOf('/');
        address = slash < 0 ? cidr : cidr.substring(0, slash);
        prefix = slash >= 0 ? Integer.parseInt(cidr.substring(slash + 1)) : address.contains(":") ? 128 : 32;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
