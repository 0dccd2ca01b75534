/*
 * Builds the 52 cards in shape order; shuffle and cut then reorder the one list that hand reads
 * seat by seat.
 */
package com.beltanor.playp2p;

import java.util.Collections;
import java.util.Random;

/**
 * The 52 cards, index 0 on top.
 */
class Deck {
    private final CardList cards = new CardList();

    Deck() {
        for (int shape = 1; shape <= 4; shape++)
            for (int number = 1; number <= 13; number++)
                cards.add(new Card(number, shape));
    }

    void shuffle(Random rnd) {
        Collections.shuffle(cards, rnd);
    }

    /**
     * id is a pop_cut item id: the cards above that point go under the rest. R.id.none, or any
     * other id, leaves the deck as it is.
     */
    void cut(int id) {
        int point = 0;
        if (id == R.id.cut_quarter) point = 13;
        else if (id == R.id.cut_half) point = 26;
        else if (id == R.id.cut_three_quarters) point = 39;
        // Rotating by -point brings index point to the top: a quarter cut puts the former card 13
        // first and the first 13 cards last.
        Collections.rotate(cards, -point);
    }

    /**
     * The 13 cards of a seat 0..3, dealt one at a time around the table from the top.
     */
    CardList hand(int seat) {
        CardList hand = new CardList();
        // Seat 1 takes indexes 1, 5, 9, ... 49.
        for (int i = seat; i < cards.size(); i += 4)
            hand.add(cards.get(i));
        return hand;
    }
}
