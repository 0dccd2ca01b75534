/*
 * Models a card as two fixed ints; compareTo orders by rank alone, while equals and hashCode also
 * need the shape to match.
 */
package com.beltanor.playp2p;

import androidx.annotation.NonNull;

/**
 * One playing card: number 1..13 (1 is the ace), shape 1..4. Ranks order the ace highest.
 */
class Card implements Comparable<Card> {
    private final int number;
    private final int shape;

    Card(int number, int shape) {
        this.number = number;
        this.shape = shape;
    }

    int getNumber() { return number; }

    int getShape() { return shape; }

    /**
     * Rank of the card, 2..14, the ace above the king.
     */
    private int rank() {
        return number == 1 ? 14 : number;
    }

    @Override
    public int compareTo(@NonNull Card other) {
        return Integer.compare(rank(), other.rank());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Card)) return false;
        Card card = (Card) o;
        return number == card.number && shape == card.shape;
    }

    @Override
    public int hashCode() {
        // Distinct for every card: shape 1..4 stays below the factor 5, so the ace of shape 4
        // gives 9 and the two of shape 1 gives 11.
        return number * 5 + shape;
    }
}
