/*
 * Declares an empty final class in the player package, with no members.
 */
package br.com.zaltania.player;

public final class PlayerSession$$ExternalSyntheticBackport0 {
}
