/*
 * Exposes the jasync connection and its MySQL connection factory through two accessors.
 * MyJsyncAccess.getDBC uses them to derive a database id for each connection and cache it.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Connection;
import com.github.jasync.sql.db.mysql.pool.MySQLConnectionFactory;

import java.util.function.Supplier;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class JasyncClientConnection implements Connection, Supplier<Connection> {


    private Connection jasyncConnection;

    private MySQLConnectionFactory mySQLConnectionFactory;

    public MySQLConnectionFactory _factory(){
        return mySQLConnectionFactory;
    }
    public Connection _conn(){
        return jasyncConnection;
    }
}
