/*
 * Declares an empty final class in the player package, with no fields or methods.
 */
package br.com.zaltania.player;

public final class AssetStore$$ExternalSyntheticBackport0 {
}
