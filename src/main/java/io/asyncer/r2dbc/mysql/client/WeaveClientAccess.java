/*
 * Turns a client into an integer dbc hash of a connection URL and registers each newly built URL
 * with DataTextAgent. For a ReactorNettyClient it keys a bounded cache by connection id and remote
 * address. Any other client, or any failure on that path, falls back to one shared hash of a fixed
 * URL. A reset hook registered under the package name clears both the cache and the fallback.
 */
package io.asyncer.r2dbc.mysql.client;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

public class WeaveClientAccess {

    /**
     * Maps a server address and connection id to its dbc hash, holding up to 1000
     * entries. A value of 0 is treated as not cached.
     */
    static IntIntLinkedMap map = new IntIntLinkedMap().setMax(1000);
    /**
     * Fallback hash, computed once and reused until reset; 0 means not computed yet.
     */
    static  int mysql_r2dbc = 0;
    static  {
        DataTextAgent.resets.put("io.asyncer.r2dbc.mysql.client", new Runnable(){
            public void run() {
                mysql_r2dbc = 0;
                map.clear();
            }
        });

    }


    public static int getDBC(Client client) {
        if(client instanceof ReactorNettyClient) {
            try {
                ReactorNettyClient t = (ReactorNettyClient) client;
                // Connection ids repeat across servers, so the key takes in the server's address too.
                int connId = t._connContext().getConnectionId() * 31 + t._conn().channel().remoteAddress().hashCode();
                int dbc = map.get(connId);
                // A cache hit skips building and registering the URL.
                if(dbc != 0 ) return  dbc;
                SocketAddress addr = t._conn().channel().remoteAddress();
                // The cast throws for addresses that are not InetSocketAddress, and the catch then
                // turns that into the fallback hash.
                InetSocketAddress iaddr = (InetSocketAddress)addr;
                InetAddress ea = iaddr.getAddress();
                String url = "r2dbcs:mysql://";
                // IPv4 peers give host:port; other addresses use the SocketAddress's own text.
                if(ea instanceof Inet4Address ) {
                    url += ea.getHostAddress() + ":" + iaddr.getPort();
                }else{
                    url += addr;
                }
                dbc = HashUtil.hash(url);
                DataTextAgent.dbc(dbc, url);
                map.put(connId, dbc);
                return dbc;
            } catch (Throwable e) {
            }
        }
        // Reached for other clients or when the lookup above threw.
        if(mysql_r2dbc != 0) return  mysql_r2dbc;
        final String url = "r2dbcs:mysql://io.asyncer";
        int dbc = HashUtil.hash(url);
        DataTextAgent.dbc(dbc, url);
        mysql_r2dbc = dbc;
        return mysql_r2dbc;
    }

}
