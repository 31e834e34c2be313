package org.springframework.web.reactive.function.client;

import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract public class ExchangeFunctions {
}
