/*
 * Gives WeaveClientAccess read access to the client's private connection and connection context,
 * which it uses to key and build the database hash.
 */
package io.asyncer.r2dbc.mysql.client;

import io.asyncer.r2dbc.mysql.ConnectionContext;

import reactor.netty.Connection;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class ReactorNettyClient implements Client {

    private Connection connection;
    private ConnectionContext context;

    public ConnectionContext _connContext() {
        return  this.context;
    }
    public Connection _conn() {
        return  this.connection;
    }

}
