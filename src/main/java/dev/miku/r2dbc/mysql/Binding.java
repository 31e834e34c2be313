/*
 * Gives access to the binding's private array of parameter values.
 */
package dev.miku.r2dbc.mysql;

import valvadex.agent.api.weaving.Weaving;

@Weaving
final class Binding {
    private Parameter[] values;

    public Parameter[] getParameters() {
        return values;
    }
}
