/*
 * Derives a database id for the MySQL driver's client from the remote socket address of its
 * connection. The id is the hash of a URL text, registered with DataTextAgent and cached under a
 * key built from the connection id and the address. Other client types, or any failure, share one
 * fallback id. A reset hook registered at class load clears the cache and the fallback, so ids get
 * registered again.
 */
package dev.miku.r2dbc.mysql.client;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

public class MyClientAccess {
    /**
     * Caches database ids by server address and connection id, holding at most 1000 entries.
     */
    static IntIntLinkedMap map = new IntIntLinkedMap().setMax(1000);
    /**
     * Zero means the fallback id has not been computed since the last reset.
     */
    static int mysql_r2dbc = 0;

    static {
        DataTextAgent.resets.put("dev.miku.r2dbc.mysql.client", new Runnable() {
            @Override
            public void run() {
                mysql_r2dbc = 0;
                map.clear();
            }
        });
    }

    public static int getDBC(Client client) {
        if (client instanceof ReactorNettyClient) {
            try {
                ReactorNettyClient cli = (ReactorNettyClient) client;
                // A get result of 0 means this connection is not cached yet. Connection ids repeat
                // across servers, so the key takes in the server's address too.
                int cid = cli._conCtx().getConnectionId() * 31 + cli._con().channel().remoteAddress().hashCode();
                int dbc = map.get(cid);
                if (dbc != 0) {
                    return dbc;
                }
                // If the remote address is not an InetSocketAddress, the cast throws and the
                // fallback id is used.
                InetSocketAddress isock = (InetSocketAddress) cli._con().channel().remoteAddress();

                InetAddress address = isock.getAddress();
                String url = null;
                if (address instanceof Inet4Address) {
                    url = "r2dbcs:mysql://" + address.getHostAddress() + ":" + isock.getPort();

                } else {
                    url = "r2dbcs:mysql://" + isock;
                }
                dbc = HashUtil.hash(url);
                DataTextAgent.dbc(dbc, url);
                map.put(cid, dbc);
                return dbc;
            } catch (Throwable t) {
            }
        }

        // Reached for clients that are not ReactorNettyClient or after any failure above, which
        // the empty catch swallows.
        if (mysql_r2dbc != 0) {
            return mysql_r2dbc;
        }
        String url = "r2dbcs:mysql://dev.miku";
        int dbc = HashUtil.hash(url);
        DataTextAgent.dbc(dbc, url);
        mysql_r2dbc = dbc;
        return mysql_r2dbc;
    }
}
