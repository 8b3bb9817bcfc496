/*
 * Declares an empty final class with no fields or methods.
 */
package br.com.zaltania.player.net;

public final class EndpointPolicy$$ExternalSyntheticBackport0 {}
