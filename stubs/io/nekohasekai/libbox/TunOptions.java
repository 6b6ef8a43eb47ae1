// Stand-in for the libbox VPN engine bindings (outside code, not served): only what this app calls.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The tunnel a "tun" inbound of the config asks for.
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4Route = new ArrayList<>();
    private final List<RoutePrefix> inet6Route = new ArrayList<>();
    private final List<String> dnsServer = new ArrayList<>();

    /**
     * Built here from the JSON of a tun inbound, whereas in libbox TunOptions is an interface that
     * the Go engine implements and hands to the platform side.
     */
    TunOptions(JSONObject inbound) throws Exception {
        mtu = inbound.optInt("mtu", 9000);
        autoRoute = inbound.optBoolean("auto_route");
        split(inbound.opt("address"), inet4Address, inet6Address);
        split(inbound.opt("route_address"), inet4Route, inet6Route);
        // The tunnel's DNS server is the address after its first IPv4 address.
        if (!inet4Address.isEmpty()) {
            byte[] next = InetAddress.getByName(inet4Address.get(0).address()).getAddress();
            next[3]++;
            dnsServer.add(InetAddress.getByAddress(next).getHostAddress());
        }
    }

    // A field holds one prefix or a list of them.
    private static void split(Object field, List<RoutePrefix> inet4, List<RoutePrefix> inet6) throws JSONException {
        JSONArray list = field instanceof JSONArray ? (JSONArray) field : new JSONArray();
        if (field instanceof String) list.put(field);
        for (int i = 0; i < list.length(); i++) {
            RoutePrefix prefix = new RoutePrefix(list.getString(i));
            (prefix.address().contains(":") ? inet6 : inet4).add(prefix);
        }
    }

    private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> iterator = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public RoutePrefix next() {
                return iterator.next();
            }
        };
    }

    public int getMTU() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes(inet4Route);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes(inet6Route);
    }

    // No route_exclude_address is read, so the ranges are the routes themselves.
    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes(inet4Route);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return prefixes(inet6Route);
    }

    public StringIterator getDNSServerAddress() {
        Iterator<String> iterator = dnsServer.iterator();
        return new StringIterator() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public String next() {
                return iterator.next();
            }
        };
    }
}
