/*
 * Immutable player record of heart count, elimination flag and last known name; each with-method
 * returns a copy with one field replaced.
 */
package de.jalveno;

/**
 * Immutable snapshot used at the storage boundary.
 */
public record PlayerState(int hearts, boolean eliminated, String lastName) {
    public PlayerState withHearts(int value) { return new PlayerState(value, eliminated, lastName); }
    public PlayerState withEliminated(boolean value) { return new PlayerState(hearts, value, lastName); }
    public PlayerState withName(String value) { return new PlayerState(hearts, eliminated, value); }
}
