package dev.miku.r2dbc.mysql.client;

import dev.miku.r2dbc.mysql.ConnectionContext;

import reactor.netty.Connection;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class ReactorNettyClient implements Client {

    private Connection connection;
    private ConnectionContext context;

    /**
     * Expose the private connection context and connection so MyClientAccess.getDBC can read the
     * connection id and remote address.
     */
    public ConnectionContext _conCtx() {
        return this.context;
    }
    public Connection _con() {
        return this.connection;
    }

}
