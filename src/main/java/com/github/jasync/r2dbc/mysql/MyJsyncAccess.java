/*
 * Turns jasync connections into numeric database ids for tracing and formats bound parameters as
 * short text. getDBC builds a URL from the connection factory's host, port and database and hashes
 * it. It registers the URL text with DataTextAgent and caches the id by the connection's identity
 * hash. Connections of other types, or any failure, share one fallback id. A reset hook registered
 * at class load clears both the cache and the fallback, so ids get registered again.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.mysql.pool.MySQLConnectionFactory;

import java.lang.reflect.Array;
import java.util.Map;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

public class MyJsyncAccess {
    /**
     * Keys are identity hash codes of connections, so two connections with colliding hashes share
     * an entry. A value of 0 marks a miss.
     */
    static IntIntLinkedMap map = new IntIntLinkedMap().setMax(1000);
    /**
     * Zero means the fallback id has not been computed since the last reset.
     */
    static int mysql_jasync = 0;

    static {
        DataTextAgent.resets.put("com.github.jasync.r2dbc.mysql", new Runnable() {
            public void run() {
                mysql_jasync = 0;
                map.clear();
            }
        });
    }

    public static int getDBC(Object clientSupplier) {
        if (clientSupplier instanceof JasyncClientConnection) {
            try {
                JasyncClientConnection client = (JasyncClientConnection) clientSupplier;
                MySQLConnectionFactory f = client._factory();
                int id =  System.identityHashCode(client._conn());
                int dbc = map.get(id);
                if (dbc != 0) {
                    return dbc;
                }
                Configuration c = f.getConfiguration();
                String url = "r2dbcs:mysql://" + c.getHost() + ":" + c.getPort() + "/" + c.getDatabase();
                dbc = HashUtil.hash(url);
                DataTextAgent.dbc(dbc, url);
                map.put(id, dbc);
                return dbc;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Reached for any argument that is not a JasyncClientConnection, or after a failure above,
        // so every such case reports the same id.
        if (mysql_jasync != 0) {
            return mysql_jasync;
        }
        String url = "r2dbcs:mysql://jasync";
        int dbc = HashUtil.hash(url);

        DataTextAgent.dbc(dbc, url);
        mysql_jasync = dbc;
        return mysql_jasync;
    }
    /**
     * Keys are read as positions 0 to size-1, so a map missing a position prints "null" there.
     * Example: {0:"a", 1:5} gives "'a',5".
     */
    public static String toParamString(Map<Integer, Object> binding) {
        if (binding == null)
            return null;
        int count = binding.size();
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Object o = binding.get(i);
            if (params.length() > 0)
                params.append(',');
            params.append(to(o));
        }
        return params.toString();
    }
    /**
     * Strings are cut to trace_sql_param_length and quoted, numbers are printed as is, and arrays
     * show only their length, e.g. a 16-byte array gives "array[16]". Any other value shows its
     * simple class name, never its content.
     */
    private static String to(Object o) {
        if (o == null)
            return "null";

        if (o instanceof String) {
            String str = (String) o;
            if (str.length() > ConfTrace.trace_sql_param_length)
                str = str.substring(0, ConfTrace.trace_sql_param_length);
            return "'" + str + '\'';
        } else if (o instanceof Number) {
            return o.toString();
        } else {
            String str;
            if (o.getClass().isArray()) {
                str = "array[" + Array.getLength(o) + "]";
            }else{
                str = o.getClass().getSimpleName();
            }
            return str;
        }
    }
}
