/*
 * Checks the rules for a thirteen-card hand split into a three-card head, a five-card middle and a
 * five-card tail. It covers how sections and special whole hands are named, which arrangements are
 * valid, how two hands score against each other, that optimize rearranges cards without losing
 * any, and how a deck shuffles and cuts. Hands are written as text, built by cards, then judged
 * through RuleSetList.getSubSets.
 */
package com.beltanor.playp2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Cards as rank and shape, head first: "Q1" is the queen of shape 1, "T2" the ten of shape 2.
     */
    static CardList cards(String spec) {
        CardList list = new CardList();
        // The double spaces between sections only help reading. The split drops them, so a card's
        // place in the hand comes only from its order in the text.
        for (String card : spec.trim().split("\\s+"))
            list.add(new Card("A23456789TJQK".indexOf(card.charAt(0)) + 1, card.charAt(1) - '0'));
        return list;
    }

    private static RuleSetList arranged(String spec) {
        return RuleSetList.getSubSets(cards(spec));
    }

    private static final String POOR = "J1 J2 41  T1 T2 83 84 53  32 43 54 62 71";
    private static final String STRONG = "Q1 Q2 Q3  K1 K2 K3 31 32  91 92 93 94 24";
    /**
     * SIX_PAIRS holds pairs of 2 to 7 and a single 9, while DRAGON holds one card of every rank
     * from A to K.
     */
    private static final String SIX_PAIRS = "21 22 31  32 41 42 51 52  61 62 71 72 93";
    private static final String DRAGON = "A1 22 33  44 51 62 73 84  91 T2 J3 Q4 K1";

    @Test
    public void ruleLabelNamesEachSection() {
        assertEquals("One pair\nFull house\nFlush",
                arranged("21 22 53  31 32 33 41 42  64 84 T4 Q4 K4").getRuleCode());
        assertEquals("Nothing\nNothing\nFour of a kind",
                arranged("21 52 73  31 82 93 J4 K1  41 42 43 44 62").getRuleCode());
    }

    @Test
    public void specialHandsAreNamedOnTheWholeHand() {
        assertEquals("Six pairs", arranged(SIX_PAIRS).getRuleCode());
        assertEquals("Dragon", arranged(DRAGON).getRuleCode());
        assertEquals("Three flushes", arranged("21 51 91  32 42 72 J2 K2  23 63 83 T3 Q3").getRuleCode());
        assertEquals("Three flushes", arranged("21 51 91  31 41 71 J1 K1  22 62 82 T2 Q2").getRuleCode());
        assertEquals("Three straights", arranged("21 32 43  54 61 22 33 44  51 62 73 84 91").getRuleCode());
    }

    @Test
    public void validateRefusesAStrongerFrontSectionButNotASpecialHand() {
        assertTrue(arranged(STRONG).validate());
        // three of a kind in the head over a pair in the middle
        assertFalse(arranged("51 52 53  21 22 83 94 K1  T1 T2 T3 74 72").validate());
        // a flush in the middle over one pair in the tail
        assertFalse(arranged("21 32 43  44 64 84 T4 Q4  K1 K2 53 71 92").validate());
        // six pairs with the head's pair above the middle's
        assertTrue(arranged("71 72 31  32 21 22 51 52  61 62 41 42 93").validate());
    }

    @Test
    public void compareFullScoresSectionBySection() {
        RuleSetList strong = arranged(STRONG);
        RuleSetList poor = arranged(POOR);
        // four of a kind in the tail 4, full house in the middle 2, three of a kind in the head 3
        assertEquals(9, strong.compareFull(poor));
        assertEquals(-9, poor.compareFull(strong));

        RuleSetList invalid = arranged("51 52 53  21 22 83 94 K1  T1 T2 T3 74 72");
        assertEquals(-3, invalid.compareFull(poor));
        assertEquals(3, poor.compareFull(invalid));
        assertEquals(0, invalid.compareFull(arranged("21 32 43  44 64 84 T4 Q4  K1 K2 53 71 92")));

        // the same pair and highest kicker in the middle: the next kicker, 8 against 6, decides
        RuleSetList eight = arranged("21 32 43  T1 T2 K3 81 72  91 92 J3 J4 54");
        assertEquals(1, eight.compareFull(arranged("21 32 43  T3 T4 K4 61 52  91 92 J3 J4 54")));

        // Special hands score as a whole: six pairs beats STRONG by 3, and DRAGON beats POOR by
        // 13.
        assertEquals(3, arranged(SIX_PAIRS).compareFull(strong));
        assertEquals(-13, poor.compareFull(arranged(DRAGON)));
    }

    @Test
    public void optimizeArrangesADealtHandIntoAValidOne() {
        // Twelve fixed seeds and four seats give 48 dealt hands. The set comparison checks that
        // optimize keeps exactly the same cards, and the message names the seed and seat of any
        // failing hand.
        for (int seed = 0; seed < 12; seed++) {
            Deck deck = new Deck();
            deck.shuffle(new Random(seed));
            for (int seat = 0; seat < 4; seat++) {
                CardList hand = deck.hand(seat);
                CardList before = hand.mkCopy();
                hand.optimize();
                assertEquals(13, hand.size());
                assertEquals(new HashSet<>(before), new HashSet<>(hand));
                assertTrue("seed " + seed + " seat " + seat + ": " + hand,
                        RuleSetList.getSubSets(hand).validate());
            }
        }
        // After optimize, a special hand must still carry the same whole-hand name it had as
        // written.
        for (String special : new String[]{DRAGON, SIX_PAIRS}) {
            CardList hand = cards(special);
            hand.optimize();
            assertEquals(new HashSet<>(cards(special)), new HashSet<>(hand));
            assertEquals(arranged(special).getRuleCode(), RuleSetList.getSubSets(hand).getRuleCode());
        }
    }

    /**
     * Card i of every seat is collected before card i+1, so seat s's card i sits at position
     * 4*i+s. Comparing two of these lists compares all four hands at once.
     */
    private static List<Card> order(Deck deck) {
        List<Card> all = new ArrayList<>();
        for (int i = 0; i < 13; i++)
            for (int seat = 0; seat < 4; seat++)
                all.add(deck.hand(seat).get(i));
        return all;
    }

    @Test
    public void deckShufflesRepeatablyAndCutsTheTopUnder() {
        Deck deck = new Deck();
        assertEquals(52, new HashSet<>(order(deck)).size());
        deck.shuffle(new Random(7));
        Deck again = new Deck();
        again.shuffle(new Random(7));
        List<Card> shuffled = order(deck);
        assertEquals(shuffled, order(again));
        // Seed 7's order must differ from an unshuffled deck, or the repeatability check above
        // would prove nothing.
        assertNotEquals(order(new Deck()), shuffled);

        deck.cut(R.id.none);
        // R.id.none leaves the order unchanged.
        assertEquals(shuffled, order(deck));
        deck.cut(R.id.cut_quarter);
        // R.id.cut_quarter moves the first 13 positions of this order to the end, and the other 39
        // move up.
        List<Card> cut = new ArrayList<>(shuffled.subList(13, 52));
        cut.addAll(shuffled.subList(0, 13));
        assertEquals(cut, order(deck));
    }
}
