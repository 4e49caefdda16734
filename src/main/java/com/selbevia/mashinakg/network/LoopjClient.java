package com.selbevia.mashinakg.network;

/**
 * The HTTP client handed to the credit API; requests go through ApiRestClient.
 */
public class LoopjClient {
}
