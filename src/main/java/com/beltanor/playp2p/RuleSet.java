/*
 * Evaluates and ranks hands for a thirteen-card game in which the cards are split into a five-card
 * tail, a five-card second section and a three-card head. A RuleSet wraps a CardList and a section
 * id. CardCompo tallies the cards per rank and per shape, and the hasX finders, guessRule, compare
 * and both split methods read that tally rather than the list. getRule classifies lazily through
 * guessRule and stores the result in the CardList. compare ranks two sets and weights the result
 * with score, and split(int) greedily carves a whole hand into three sets by trying the finders
 * from strongest to weakest. After the cards change, resetCompo must run before anything reads the
 * tally again.
 */
package com.beltanor.playp2p;

import static com.beltanor.playp2p.RuleSetList.HEAD;
import static com.beltanor.playp2p.RuleSetList.SECOND;
import static com.beltanor.playp2p.RuleSetList.TAIL;

import android.content.Context;
import android.util.Log;

class RuleSet {

    private static final String TAG = RuleSet.class.getCanonicalName();
    /**
     * Rule codes for whole thirteen-card hands; their values sit above every five-card code, so a
     * special hand wins any rule comparison in compare.
     */
    final static int NONSPECIAL = 10;
    final static int SIXPAIRS = 11;
    final static int THREESTRAIGHT = 12;
    final static int THREEFLUSH = 13;
    final static int DRAGON = 14;

    /**
     * Five-card rule codes; compare treats a larger value as a stronger hand, so the order of
     * these numbers is the ranking.
     */
    final static int STRAIGHTFLUSH = 9;
    final static int FOURKIND = 8;
    private final static int FULLHOUSE = 7;
    final static int FLUSH = 6;
    final static int STRAIGHT = 5;
    private final static int THREEKIND = 4;
    final static int TWOPAIRS = 3;
    final static int ONEPAIRS = 2;
    final static int SINGLE = 1;
    /**
     * UNKNOWN means the rule has not been computed yet; getRule runs guessRule whenever the
     * CardList reports it.
     */
    final static int UNKNOWN = 0;
    /**
     * WULONG is below every other code, so it loses any rule comparison in compare.
     */
    final static int WULONG = -1;

    /**
     * Section ids, used with score and as indexes into the starts that split takes.
     */
    final static int KFULL = 3;
    /**
     * KFULL marks a set holding the whole hand; score and split(int) both branch on it. The other
     * three ids follow the slot order countStraight writes: two five-card lines, then the
     * three-card line.
     */
    final static int KHEAD = 2;
    final static int KSECOND = 1;
    final static int KTAIL = 0;

    /**
     * Stored by reference, not copied, so changes through this set and through the caller's list
     * are the same changes.
     */
    private final CardList cards;
    /**
     * Snapshot taken when built; add, remove, addAll, removeAll and clear never refresh it, so
     * resetCompo must follow any change to the cards.
     */
    CardCompo compo;
    /**
     * Chooses the score table and how guessRule and split(int) behave.
     */
    private final int section;

    RuleSet(CardList list, int s) {
        cards = list;
        compo = new CardCompo(cards);
        section = s;
    }

    Card find(int number) {
        return cards.find(number);
    }

    Card getCard(int index) {
        return cards.get(index);
    }

    /**
     * These mutators change only the list; compo keeps its old counts until resetCompo runs.
     */
    void clear() {
        cards.clear();
    }

    void add(Card card) {
        cards.add(card);
    }

    void remove(Card card) {
        cards.remove(card);
    }

    int size() {
        return cards.size();
    }

    CardList getCards() { return cards; }

    void removeAll(CardList cl) {
        cards.removeAll(cl);
    }

    void addAll(CardList cl) {
        cards.addAll(cl);
    }

    void sort() {
        cards.sort();
    }

    /**
     * The copy gets a fresh list from mkCopy, a tally recomputed from that list and the same
     * section.
     */
    RuleSet mkcopy() {
        return new RuleSet(cards.mkCopy(), section);
    }

    // Positive when this set wins, negative when the other one wins
    int compare(RuleSet another) {

        // Holds the winner's score, negated when the other set wins, or 0 for a tie; the magnitude
        // always comes from the winning set's own score.
        int multi;

        // Same rule: the tie is broken inside the rule by the switch below. Different rules: the
        // larger rule code wins outright.
        if (this.getRule() == another.getRule()) {
            CardList myCards, hisCards;
            int i;

            switch (this.getRule()) {
                // hasOnepair returns the highest exact pair, and its first card is compared with
                // Card.compareTo.
                case ONEPAIRS:
                    myCards = this.hasOnepair();
                    if (myCards == null) {
                        throw new IllegalStateException();
                    }
                    hisCards = another.hasOnepair();
                    if (hisCards == null) {
                        throw new IllegalStateException();
                    }
                    i = myCards.get(0).compareTo(hisCards.get(0));
                    if (i > 0) {
                        multi = this.score();
                        break;
                    } else if (i < 0) {
                        multi = -another.score();
                        break;
                    }
                    // Same pair!
                    if (this.cards.size() > 2) {
                        // Cards besides the pair
                        multi = 0;
                        // Index 13 mirrors the ace at index 0, so the scan meets the ace first as
                        // the highest rank. A rank held once by both sides cannot decide and is
                        // skipped. Example: kickers K and 7 against K and 5 skip the K at index
                        // 12, then find index 6 held only by this side, so this side wins. Only
                        // this set's size is checked before the loop.
                        for (i = 13; i >=0; i--) {
                            // Find the highest single that only one side holds
                            if (this.compo.nCount[i] == 1 &&
                                    another.compo.nCount[i] == 1) {
                                continue;
                            }
                            if (this.compo.nCount[i] == 1) {
                                multi = this.score();
                                break;
                            }
                            if (another.compo.nCount[i] == 1) {
                                multi = -another.score();
                                break;
                            }
                        }
                    } else {
                        multi = 0;
                    }
                    break;
                // hasTwopair puts the higher pair at positions 0 and 1 and the lower pair at 2 and
                // 3, so position 0 compares the top pairs and position 2 the lower ones.
                case TWOPAIRS:
                    myCards = this.hasTwopair();
                    if (myCards == null) {
                        throw new IllegalStateException();
                    }
                    hisCards = another.hasTwopair();
                    if (hisCards == null) {
                        throw new IllegalStateException();
                    }
                    i = myCards.get(0).compareTo(hisCards.get(0));
                    if (i > 0) {
                        multi = this.score();
                        break;
                    } else if (i < 0) {
                        multi = -another.score();
                        break;
                    }
                    i = myCards.get(2).compareTo(hisCards.get(2));
                    if (i > 0) {
                        multi = this.score();
                        break;
                    } else if (i < 0) {
                        multi = -another.score();
                        break;
                    }
                    // Same pairs!
                    if (this.cards.size() > 4) {
                        // Cards besides the two pairs
                        multi = 0;
                        // Unlike ONEPAIRS, a rank held singly by both sides ends the scan as a
                        // tie, so only the highest odd card counts. Example: 8 against 8 gives 0
                        // at once; 9 against 8 finds the 9 first, and this side wins.
                        for (i = 13; i >= 0; i--) {
                            // Find the highest single
                            if (this.compo.nCount[i] == 1 &&
                                    another.compo.nCount[i] == 1) {
                                multi = 0;
                                break;
                            }
                            if (this.compo.nCount[i] == 1) {
                                multi = this.score();
                                break;
                            }
                            if (another.compo.nCount[i] == 1) {
                                multi = -another.score();
                                break;
                            }
                        }
                    } else {
                        multi = 0;
                    }
                    break;

                // The side with more cards at the highest rank where the counts differ wins, and
                // equal counts throughout give 0. Example: 9-8-7-6-5 against 8-7-6-5-4 first
                // differs at the 9, so this side wins.
                case SINGLE:
                case STRAIGHT:
                    multi = 0;
                    for (i = 13; i >= 0; i--) {
                        if (this.compo.nCount[i] > another.compo.nCount[i]) {
                            multi = this.score();
                            break;
                        } else if (this.compo.nCount[i] < another.compo.nCount[i]) {
                            multi = -another.score();
                            break;
                        }
                    }
                    break;
                // Flushes are ranked only by the rank counts, highest rank first; shapes play no
                // part.
                case FLUSH:
                    multi = 0;
                    for (i = 13; i >= 0; i--) {
                        if (this.compo.nCount[i] < another.compo.nCount[i]) {
                            multi = -another.score();
                            break;
                        } else if (this.compo.nCount[i] > another.compo.nCount[i]) {
                            multi = this.score();
                            break;
                        }
                    }
                    break;
                // Only the three-card group decides. Any compareTo result that is not positive, 0
                // included, gives the other set the win, so this case never returns 0.
                case THREEKIND:
                    myCards = this.hasThreekind();
                    if (myCards == null) {
                        throw new IllegalStateException();
                    }
                    hisCards = another.hasThreekind();
                    if (hisCards == null) {
                        throw new IllegalStateException();
                    }
                    i = myCards.get(0).compareTo(hisCards.get(0));
                    if (i > 0) {
                        multi = this.score();
                        break;
                    } else {
                        multi = -another.score();
                        break;
                    }
                // Both sets must be full houses, and they are then ranked by their three-card
                // group alone. As with THREEKIND, a non-positive comparison goes to the other set.
                case FULLHOUSE:
                    if (this.hasFullhouse() == null) {
                        throw new IllegalStateException();
                    }
                    if (another.hasFullhouse() == null) {
                        throw new IllegalStateException();
                    }
                    myCards = this.hasThreekind();
                    if (myCards == null) {
                        throw new IllegalStateException();
                    }
                    hisCards = another.hasThreekind();
                    if (hisCards == null) {
                        throw new IllegalStateException();
                    }
                    i = myCards.get(0).compareTo(hisCards.get(0));
                    if (i > 0) {
                        multi = this.score();
                        break;
                    } else {
                        multi = -another.score();
                        break;
                    }
                // Ranked by the four-card group alone; the leftover card is never looked at.
                case FOURKIND:
                    myCards = this.hasFourkind();
                    if (myCards == null) {
                        throw new IllegalStateException();
                    }
                    hisCards = another.hasFourkind();
                    if (hisCards == null) {
                        throw new IllegalStateException();
                    }
                    i = myCards.get(0).compareTo(hisCards.get(0));
                    if (i > 0) {
                        multi = this.score();
                        break;
                    } else {
                        multi = -another.score();
                        break;
                    }
                // Ranked like STRAIGHT, by the rank counts from the top down; shape is ignored.
                case STRAIGHTFLUSH:
                    multi = 0;
                    for (i = 13; i >= 0; i--) {
                        if (this.compo.nCount[i] > another.compo.nCount[i]) {
                            multi = this.score();
                            break;
                        } else if (this.compo.nCount[i] < another.compo.nCount[i]) {
                            multi = -another.score();
                            break;
                        }
                    }
                    break;
                // Special rules and NONSPECIAL reach this branch when both sides share the same
                // one, and the result is a tie.
                default:
                    Log.e(TAG, "Unexpected rule " + this.getRule());
                    multi = 0;
            }
        } else if (this.getRule() > another.getRule()) {
            multi = this.score();
        } else {
            multi = -another.score();
        }
        return multi;
    }

    /**
     * Returns the points a win with this set is worth, chosen first by section and then by rule.
     * Example: a THREEKIND is worth 3 in the head but 1 in the tail, and a FOURKIND is worth 4 in
     * the tail and 6 in the second section.
     */
    int score() {
        switch (section) {
            case KTAIL:
                switch (this.getRule()) {
                    case FOURKIND:
                        return 4;
                    case STRAIGHTFLUSH:
                        return 5;
                    default:
                        return 1;
                }
            case KSECOND:
                switch (this.getRule()) {
                    case FULLHOUSE:
                        return 2;
                    case FOURKIND:
                        return 6;
                    case STRAIGHTFLUSH:
                        return 7;
                    default:
                        return 1;
                }
            case KHEAD:
                if (this.getRule() == THREEKIND) {
                    return 3;
                } else {
                    return 1;
                }
        }
        // Every other section, KFULL included, ends up here: a DRAGON is worth 13 and every other
        // rule is worth 3.
        if (this.getRule() == DRAGON) {
            return 13;
        } else {
            return 3;
        }
    }

    int getRule() {
        // The rule is cached in the CardList. UNKNOWN triggers guessRule, and the answer is
        // stored, so later calls skip the tally scan.
        int rule = cards.getRule();
        if (rule == UNKNOWN) {
            rule = guessRule();
            this.setRule(rule);
        }
        return rule;
    }

    void setRule(int rule) {
        cards.setRules(rule);
    }

    /**
     * Rebuilds the tally from the current cards. It is needed after any change to the list,
     * because every finder reads compo.
     */
    void resetCompo() {
        compo = new CardCompo(cards);
    }

    /**
     * Builds the three sets from the lowest compo index of each line: starts[KTAIL] and
     * starts[KSECOND] each begin five consecutive indexes, and starts[KHEAD] begins three.
     * Example: starts of 0, 5 and 10 take indexes 0 to 4 for the tail, 5 to 9 for the second
     * section and 10 to 12 for the head.
     */
    RuleSetList split(int[] starts) {
        RuleSetList ruleSets = new RuleSetList(cards);
        int i;

        CardList tail = new CardList();
        CardList middle = new CardList();
        // Cards come from a copy and are removed as they are picked, so when both five-card lines
        // need the same rank, the second lookup gets a different card.
        CardList saveCards = cards.mkCopy();

        for (i = 0; i < 5; i++) {
            Card card = saveCards.find(starts[KTAIL] + i);
            tail.addcp(card);
            saveCards.remove(card);
            card = saveCards.find(starts[KSECOND] + i);
            middle.addcp(card);
            saveCards.remove(card);
        }

        CardList head = new CardList();
        for (i = 0; i < 3; i++) {
            head.addcp(saveCards.find(starts[KHEAD] + i));
        }

        // Each part gets its own section id, so score and guessRule treat it as tail, second
        // section or head.
        ruleSets.sets[TAIL] = new RuleSet(tail, KTAIL);
        ruleSets.sets[SECOND] = new RuleSet(middle, KSECOND);
        ruleSets.sets[HEAD] = new RuleSet(head, KHEAD);

        return ruleSets;
    }

    /**
     * Picks the strongest hand whose rule code is at most limit, trying the finders from
     * STRAIGHTFLUSH down to SINGLE. If every finder returns null, the method returns null.
     */
    RuleSetList split(int limit) {
        RuleSetList ruleSets = new RuleSetList(cards);
        CardList l = null;

        if (STRAIGHTFLUSH <= limit) {
            l = hasStraightFlush();
        }
        if (l == null && FOURKIND <= limit) {
            l = hasFourkind();
        }
        if (l == null && FULLHOUSE <= limit) {
            l = hasFullhouse();
        }
        if (l == null && FLUSH <= limit) {
            l = hasFlush();
        }
        if (l == null && STRAIGHT <= limit) {
            l = hasStraight(5);
        }
        if (l == null && THREEKIND <= limit) {
            l = hasThreekind();
        }
        if (l == null && TWOPAIRS <= limit) {
            l = hasTwopair();
        }
        if (l == null && ONEPAIRS <= limit) {
            l = hasOnepair();
        }
        if (l == null && SINGLE <= limit) {
            l = hasSingle();
        }

        if (l == null) {
            Log.e(TAG, "unexpected null");
            return null;
        }

        // l_remain is every card not used by the chosen hand; the set's own list is left
        // untouched.
        CardList l_remain = cards.mkCopy();
        l_remain.removeAll(l);
        // For a whole hand, the chosen cards become the tail and the rest is split again as a
        // second section. That recursive call takes the else branch below, so it yields the second
        // section's best hand and a head of whatever is left.
        if (section == KFULL) {
            ruleSets.sets[TAIL] = new RuleSet(l, KTAIL);
            ruleSets.sets[SECOND] = new RuleSet(l_remain, KSECOND);
            // Passing the tail's rule as the limit keeps the second section from choosing a
            // stronger rule than the tail.
            RuleSetList split2 = ruleSets.sets[SECOND].split(ruleSets.sets[TAIL].getRule());
            if (split2 != null) {
                ruleSets.sets[SECOND] = split2.sets[SECOND];
                ruleSets.sets[HEAD] = split2.sets[HEAD];
            }
            // We need to compare them again to ensure they are valid.
            if (ruleSets.sets[TAIL].compare(ruleSets.sets[SECOND]) < 0) {
                RuleSet swap = ruleSets.sets[TAIL];
                ruleSets.sets[TAIL] = ruleSets.sets[SECOND];
                ruleSets.sets[SECOND] = swap;
            }

            // Both fill loops share i, so the second loop resumes from the rank where the first
            // one stopped.
            int i = 1;

            // Add to 5
            if (ruleSets.sets[TAIL].cards.size() < 5) {
                // Tops the tail up to five cards with head cards whose rank is held once, lowest
                // ranks first from index 1. Index 0 is never visited, so an ace is reached only
                // through its mirror at 13. Example: a three-card tail and a head holding single
                // 2, 6, 9 and Q takes the 2 and the 6.
                for (i = 1; i < 14; i++) {
                    if (ruleSets.sets[HEAD].compo.nCount[i] == 1) {
                        Card card = ruleSets.sets[HEAD].cards.find(i);
                        if (card == null) {
                            Log.e(TAG, "Unexpected null");
                        } else {
                            ruleSets.sets[HEAD].cards.remove(card);
                            ruleSets.sets[TAIL].cards.addcp(card);
                        }
                        if (ruleSets.sets[TAIL].cards.size() == 5) {
                            // The tallies are refreshed only once the tail is full, so the loop
                            // keeps reading the head's old counts while it moves cards. The second
                            // loop then sees the moved ranks as empty.
                            ruleSets.sets[TAIL].resetCompo();
                            ruleSets.sets[HEAD].resetCompo();
                            break;
                        }
                    }
                }
            }
            // Fills the second section the same way, starting at the rank where the tail fill
            // stopped; its tallies are refreshed after the branch.
            if (ruleSets.sets[SECOND].cards.size() < 5) {
                for (; i < 14; i++) {
                    if (ruleSets.sets[HEAD].compo.nCount[i] == 1) {
                        Card card = ruleSets.sets[HEAD].cards.find(i);
                        if (card == null) {
                            Log.e(TAG, "Unexpected null");
                        } else {
                            ruleSets.sets[HEAD].cards.remove(card);
                            ruleSets.sets[SECOND].cards.addcp(card);
                        }
                        if (ruleSets.sets[SECOND].cards.size() == 5) {
                            break;
                        }
                    }
                }
            }
        } else {
            // Not a whole hand: the chosen cards become the second section and the leftover cards
            // the head, with no topping up.
            ruleSets.sets[SECOND] = new RuleSet(l, KSECOND);
            ruleSets.sets[HEAD] = new RuleSet(l_remain, KHEAD);
        }

        // Recomputed because the fill loops above move cards without updating these tallies.
        ruleSets.sets[SECOND].resetCompo();
        ruleSets.sets[HEAD].resetCompo();

        return ruleSets;
    }

    // Four of a kind counts as two pairs
    int countNPair() {
        // Only indexes 0 to 12 are counted, so the ace mirror at 13 is not counted twice. Three of
        // a kind counts as one pair. Example: rank counts of 2, 2, 3 and 4 give 1 + 1 + 1 + 2 = 5.
        int i, o = 0;
        for (i = 0; i < 13; i++) {
            if (compo.nCount[i] == 4) {
                o += 2;
            } else if (compo.nCount[i] > 1) {
                o ++;
            }
        }
        return o;
    }

    /**
     * For each top index from 13 down to 4, ANDs the shape masks of that index and the four below
     * it. A non-zero result after all five means one shape holds every rank. Top index 13 is the
     * mirrored ace, so an ace-high line is tried first, and top index 4 covers indexes 0 to 4 with
     * the ace at the bottom.
     */
    private CardList hasStraightFlush() {

        int i, j;
        int mask;

        for (i = 13; i > 3; i--) {
            if (compo.nCount[i] == 0) {
                continue;
            }
            mask = compo.pattern[i];
            // j runs from i-1 down to i-4, and it is left at i-5 only when no rank was empty and
            // the mask never became zero.
            for (j = i - 1; j > i - 5; j--) {
                if (compo.nCount[j] == 0) {
                    break;
                }
                mask &= compo.pattern[j];
                if (mask == 0) {
                    break;
                }
            }
            if (j == i - 5 && mask != 0) {
                CardList l = new CardList();
                // decode takes the lowest shape bit left when more than one shape qualifies. j is
                // then stepped from i-4 up to i to fetch that shape's card at each index.
                int shape = compo.decode(mask);
                for (int k = 1; k <= 5; k++) {
                    j++;
                    Card card = cards.findCard(j, shape);
                    if (card == null) {
                        Log.e(TAG, "Unexpected not found");
                    }
                    l.addcp(card);
                }
                l.setRules(STRAIGHTFLUSH);
                return l;
            }
        }
        return null;
    }

    /**
     * Returns four cards: the highest exact pair first, then the lowest exact pair, leaving any
     * middle pairs for other sections. Counts of three or four are ignored, and index 0 is skipped
     * because the ace is seen at 13. Example: pairs at indexes 12, 9 and 4 give top 12 and
     * secondary 4.
     */
    private CardList hasTwopair() {
        int i, o, top, secondary;

        for (i = 13, o = 0, top = 0, secondary = 14; i > 0; i--) {
            if (compo.nCount[i] == 2) {
                o++;
                if (o == 1) {
                    top = i;
                } else if (secondary > i) {
                    secondary = i;
                }
            }
        }
        if (o < 2) {
            return null;
        }
        int shape;
        Card card;
        CardList l = new CardList();

        card = cards.find(top);
        if (card == null) {
            Log.e(TAG, "Unexpected not found");
            return null;
        }
        l.addcp(card);
        shape = card.getShape();
        // findNot fetches a card of the same rank in a different shape, which becomes the pair's
        // second card.
        card = cards.findNot(top, shape);
        if (card == null) {
            Log.e(TAG, "Unexpected not found");
            return null;
        }
        l.addcp(card);

        i = secondary;
        card = cards.find(i);
        if (card == null) {
            Log.e(TAG, "Unexpected not found");
            return null;
        }
        l.addcp(card);
        shape = card.getShape();
        card = cards.findNot(i, shape);
        if (card == null) {
            Log.e(TAG, "Unexpected not found");
        }
        l.addcp(card);

        l.setRules(TWOPAIRS);
        return l;
    }

    /**
     * Returns the two cards of the highest rank held exactly twice, or null. Unlike the other
     * finders, it sets no rule on the list it returns.
     */
    CardList hasOnepair() {
        int shape, i;
        Card card;
        CardList l;

        for (i = 13; i > 0; i--) {
            if (compo.nCount[i] == 2) {
                l = new CardList();
                card = cards.find(i);
                if (card == null) {
                    Log.e(TAG, "Unexpected not found");
                    return null;
                }
                l.addcp(card);
                shape = card.getShape();
                card = cards.findNot(i, shape);
                if (card == null) {
                    Log.e(TAG, "Unexpected not found");
                }
                l.addcp(card);
                return l;
            }
        }
        return null;
    }

    /**
     * Takes the highest rank held four times and fetches the card of each shape 1 to 4 at that
     * index.
     */
    private CardList hasFourkind() {
        int i, j;
        Card card;
        CardList l;

        for (i = 13; i > 0; i--) {
            if (compo.nCount[i] == 4) {
                l = new CardList();
                for (j = 1; j < 5; j++) {
                    card = cards.findCard(i, j);
                    if (card == null) {
                        Log.e(TAG, "Unexpected not found");
                    }
                    l.addcp(card);
                }
                l.setRules(FOURKIND);
                return l;
            }
        }
        return null;
    }

    private CardList hasFullhouse () {
        int i, j;
        int three, pair;
        Card card;
        CardList l;

        // three is the highest index with exactly three cards and pair the lowest with exactly
        // two, so higher pairs stay for other sections. A pair of 14 means no pair.
        for (i = 13, three = 0, pair = 14; i > 0; i--) {
            if (compo.nCount[i] == 2 && pair > i) {
                pair = i;
            }
            if (compo.nCount[i] == 3 && three == 0) {
                three = i;
            }
        }

        if (three <= 0 || pair == 14) {
            return null;
        }

        // Cards are gathered by trying every shape at the two chosen indexes and skipping shapes
        // that are absent, which gives three cards plus two.
        l = new CardList();
        for (j = 1; j < 5; j++) {
            card = cards.findCard(three, j);
            if (card == null) {
                continue;
            }
            l.addcp(card);
        }

        for (i = 1; i < 5; i++) {
            card = cards.findCard(pair, i);
            if (card == null) {
                continue;
            }
            l.addcp(card);
        }

        l.setRules(FULLHOUSE);
        return l;
    }

    /**
     * Finds the highest rank held exactly three times; a rank held four times does not match. The
     * cards are gathered by trying each shape.
     */
    private CardList hasThreekind () {
        int i, j;
        Card card;
        CardList l;

        for (i = 13; i > 0; i--) {
            if (compo.nCount[i] == 3) {
                l = new CardList();
                for (j = 1; j < 5; j++) {
                    card = cards.findCard(i, j);
                    if (card != null) {
                        l.addcp(card);
                    }
                }
                l.setRules(THREEKIND);
                return l;
            }
        }
        return null;
    }

    /**
     * Finds the highest top index i, from 13 down to 4, that ends a run of length non-empty
     * indexes. After the inner loop, j equals i - length only when the run is complete.
     */
    CardList hasStraight (int length) {
        int i, j = 0, k;
        Card card;
        CardList l;

        for (i = 13; i > 3; i--) {
            if (compo.nCount[i] == 0) {
                continue;
            }
            for (j = i - 1; j > i - length; j--) {
                if (compo.nCount[j] == 0) {
                    break;
                }
            }
            if (j == i - length) {
                break;
            }
        }

        // No continuous
        if (i <= 3) {
            return null;
        }

        // If the rank just below the run is also present, the window can slide down to keep
        // repeated ranks out. It moves by two when the rank two below is present with fewer cards
        // than the rank under the top. It moves by one when the top rank has more cards than the
        // rank below the run. Example: single cards at indexes 4 to 8 and two at index 9 give i=9
        // and j=4, then j=3, so indexes 4 to 8 are taken.
        if (j > 0 && compo.nCount[j] > 0) {
            // There are duplications
            if (j > 1 && compo.nCount[j - 1] > 0 && compo.nCount[j - 1] < compo.nCount[i - 1]) {
                j -= 2;
            } else if (compo.nCount[i] > compo.nCount[j]) {
                j--;
            }
        }
        l = new CardList();
        // Takes one card at each index from j+1 to j+length.
        for (k = 1; k <= length; k++) {
            card = cards.find(j + k);
            if (card == null) {
                Log.e(TAG, "Unexpected not found");
            }
            l.addcp(card);
        }
        l.setRules(STRAIGHT);

        return l;
    }

    private boolean hasPattern(int num, int shape) {
        if (shape < 1 || shape > 4) {
            Log.e(TAG, "unexpected pattern");
        }
        return ((compo.pattern[num] & compo.encode(shape)) != 0);
    }

    /**
     * Finds five cards of one shape. Shape numbers run from 1 to 4, one more than the sCount
     * index, and with exactly one shape holding five or more, that shape is used.
     */
    private CardList hasFlush() {
        int i, j, s;
        CardList l;
        int flag;
        int shape;
        Card card;

        // just find five
        for (i = 0, flag = 0, shape = 0; i < 4; i++) {
            if (compo.sCount[i] >= 5) {
                flag ++;
                shape = i + 1;
            }
        }
        if (flag == 0) {
            return null;
        }

        // With several flush shapes, ranks are scanned from the top. A shape holding more than
        // five cards gives up a rank held more than once, and its spare count drops by one. The
        // scan stops at the first rank held by only one candidate shape and chooses that shape;
        // otherwise shape keeps the last candidate seen.
        if (flag > 1) {
            // More than one flush
            // Prefer the highest
            int scount[] = new int[4];

            System.arraycopy(compo.sCount, 0, scount, 0, 4);
            for (i = 13; i > 0 ; i--) {
                if (compo.nCount[i] == 0) {
                    continue;
                }
                for (j = 1, flag = 0; j <= 4; j++) {
                    if (compo.shapeCount(j) < 5) {
                        continue;
                    }
                    if (!hasPattern(i, j)) {
                        continue;
                    }
                    if (scount[j - 1] > 5 && compo.nCount[i] > 1) {
                        scount[j - 1]--;
                        continue;
                    }
                    flag ++;
                    shape = j;
                }
                // Stop at non-duplication
                if (flag == 1) {
                    break;
                }
            }
        }
        // Collects the chosen shape from the top rank down. While more than five cards remain,
        // ranks held more than once are skipped and each skip uses up one spare. Example: seven
        // cards of a shape whose top two ranks are repeated skip those two ranks and take the next
        // five.
        s = compo.shapeCount(shape);
        l = new CardList();
        for (i = 13; i > 0; i--) {
            if (s > 5 && compo.nCount[i] > 1) {
                s--;
                continue;
            }
            if (!hasPattern(i, shape)) {
                continue;
            }
            card = cards.findCard(i, shape);

            if (card == null) {
                Log.e(TAG, "Unexpected not found");
            }
            l.addcp(card);
            if (l.size() == 5) {
                break;
            }
        }
        l.setRules(FLUSH);

        return l;
    }

    /**
     * Returns the highest rank present as a one-card list; index 13 is checked first, so an ace
     * counts as highest.
     */
    private CardList hasSingle() {
        CardList l;
        Card card;
        int i;

        for (i = 13; i > 0; i--) {
            if (compo.nCount[i] > 0) {
                l = new CardList();
                card = cards.find(i);
                if (card != null) {
                    l.addcp(card);
                    l.setRules(SINGLE);
                    return l;
                }
                Log.e(TAG, "Unexpected null");
            }
        }
        return null;
    }

    // This is for judging special rules
    int countFlush() {
        // Measures how the shapes divide into flushes. Thirteen of one shape returns 3 at once.
        // Ten or more count as two five-card flushes, eight or more as a five plus a three, five
        // or more as one flush, and three or more as one three-card group. Example: shape counts
        // of 5, 5, 3 and 0 give two flushes and one three, so the result is 3.
        int o;
        int i, s;

        for (i = 0, o = 0, s=0; i < 4; i++) {
            if (compo.sCount[i] >= 13) {
                return 3;
            } else if (compo.sCount[i] >= 10) {
                o += 2;
            } else if (compo.sCount[i] >= 8) {
                // Five and three of one shape
                o++;
                s++;
            } else if (compo.sCount[i] >= 5) {
                o++;
            } else if (compo.sCount[i] >= 3) {
                s++;
            }
        }
        if (o >= 2 && s > 0) {
            return 3;
        } else if (o >= 2) {
            return 2;
        } else if (o >= 1) {
            return 1;
        } else {
            return 0;
        }
    }

    // Counts straights, searching upwards and downwards, and keeps the better result
    int countStraight(int[] first) {
        // Counts up to two five-card lines plus a three-card line, and returns 3 when all of them
        // are found. When first is not null, it receives the lowest index of each line: the two
        // fives, then the three.
        int i;
        int o;
        int strn[] = new int[3];
        // Works on a copy so that taking a line can lower counts without touching compo.
        int[] copy = compo.nCount.clone();

        // Continually find continuous line from the bottom
        i = 0;
        o = 0;
        // Bottom-up pass: empty indexes are skipped, then a run is counted upwards. A gap moves i
        // to that gap and the search retries. A fifth card takes the line and the search restarts
        // at the same i, because the counts that line used have been lowered.
        while (true) {
            if (i < copy.length && copy[i] == 0) {
                i++;
                continue;
            }
            int j = i;
            int length = 0;
            while (j < copy.length) {
                if (copy[j] == 0) {
                    i = j;
                    break;
                }
                length++;
                if (length != 5) {
                    j++;
                    continue;
                }
                // take it first
                if (first != null) {
                    strn[o] = j - 4;
                }
                o++;
                // Indexes 0 and 13 are the same ace, so using one also lowers the other. Example:
                // a line over indexes 9 to 13 lowers index 0 as well.
                for (int k = j; k > j - 5; k--) {
                    copy[k]--;
                    if (k == 0) {
                        copy[13]--;
                    }
                    if (k == 13) {
                        copy[0]--;
                    }
                }
                break;
            }
            // Stops once a five-card line can no longer fit above i or two lines have been taken.
            if (i > copy.length - 5 || o >= 2) {
                break;
            }
        }

        if (o == 2) {
            // Look for a remaining line of three
            int head = 0;
            // Only the run that starts at the lowest remaining index is tried. If it is shorter
            // than three, this pass takes no three-card line.
            while (head < copy.length && copy[head] == 0) {
                head++;
            }
            int run = 0;
            for (int k = head; k < copy.length && copy[k] != 0; k++) {
                if (++run == 3) {
                    if (first != null) {
                        strn[o] = head;
                        System.arraycopy(strn, 0, first, 0, 3);
                    }
                    o++;
                    // A complete bottom-up result returns at once, without trying the top-down
                    // pass.
                    return o;
                }
            }
        }

        // Top-down pass on a fresh copy, mirroring the steps above from index 13. j ends on the
        // lowest index of each line, so altStrn stores the same kind of start as strn.
        int alt[] = compo.nCount.clone();
        int altStrn[] = new int[3];
        int altCount = 0;

        // Continually find continuous line from the top
        i = 13;
        while (true) {
            if (i >= 0 && alt[i] == 0) {
                i--;
                continue;
            }
            int j = i;
            int length = 0;
            while (j >= 0) {
                if (alt[j] == 0) {
                    i = j;
                    break;
                }
                length++;
                if (length != 5) {
                    j--;
                    continue;
                }
                if (first != null) {
                    altStrn[altCount] = j;
                }
                altCount++;
                for (int k = j; k < j + 5; k++) {
                    alt[k]--;
                    if (k == 0) {
                        alt[13]--;
                    }
                    if (k == 13) {
                        alt[0]--;
                    }
                }
                break;
            }
            // Stops once no five-card line can end at or below i, or two lines have been taken.
            if (i < 4 || altCount >= 2) {
                break;
            }
        }

        if (altCount == 2) {
            // Look for a remaining line of three
            int head = 13;
            while (head >= 0 && alt[head] == 0) {
                head--;
            }
            int run = 0;
            for (; head >= 0 && alt[head] != 0; head--) {
                if (++run == 3) {
                    if (first != null) {
                        altStrn[altCount] = head;
                        System.arraycopy(altStrn, 0, first, 0, 3);
                    }
                    altCount++;
                    break;
                }
            }
        }

        // The bottom-up count is used only when it is strictly larger; on a tie, the top-down
        // lines are kept and copied to first.
        if (o > altCount) {
            if (first != null) {
                System.arraycopy(strn, 0, first, 0, 3);
            }
            return o;
        }
        if (first != null) {
            System.arraycopy(altStrn, 0, first, 0, 3);
        }
        return altCount;
    }

    /**
     * True when each of the thirteen ranks, indexes 0 to 12, is held exactly once.
     */
    boolean isDragon() {
        int i;
        for (i = 0; i < 13; i++) {
            if (compo.nCount[i] != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Classifies from the tally alone. A thirteen-card set is tested for the special rules in this
     * order, so a hand that meets two of them gets the earlier one.
     */
    private int guessRule() {
        int i, j, k, l;

        if (cards.size() == 13) {
            // Find special rule
            if (countNPair() >= 6) {
                return SIXPAIRS;
            }
            if (isDragon()) {
                return DRAGON;
            }
            if (countFlush() >= 3) {
                return THREEFLUSH;
            }
            if (countStraight(null) >= 3) {
                return THREESTRAIGHT;
            }

            return NONSPECIAL;
        }

        // A head holds three cards, so it can only be three of a kind, a pair or nothing, and the
        // scan ends at the first rank held two or three times.
        if (section == KHEAD) {
            for (i = 0; i < 13; i++) {
                k = compo.nCount[i];
                if (k == 3) {
                    return THREEKIND;
                }
                if (k == 2) {
                    return ONEPAIRS;
                }
            }
            return SINGLE;
        }

        // Just define ranks
        for (i = 0, k = 0, l = 0; i < 13; i++) {
            // Any rank held four times returns at once; otherwise the ranks held three times and
            // two times are counted.
            j = compo.nCount[i];
            if (j == 4) {
                return FOURKIND;
            }
            if (j == 3) {
                k ++;
            }
            if (j == 2) {
                l ++;
            }
        }
        // The checks run from strongest to weakest, so three of a kind plus a pair is reported as
        // a full house.
        if (k > 0 && l > 0) {
            return FULLHOUSE; // FULLHOUSE
        }
        if (k > 0) {
            return THREEKIND; // THREEKIND
        }
        if (l > 1) {
            return TWOPAIRS; // TWOPAIRS
        }
        if (l > 0) {
            return ONEPAIRS;    // ONEPAIRS
        }

        // Reached only when no rank repeats. For a five-card set, any flush and any straight then
        // cover all five cards, so having both means a straight flush.
        if (hasFlush() != null) {
            l = 1;
        } else {
            l = 0;
        }
        if (hasStraight(5) != null) {
            k = 1;
        } else {
            k = 0;
        }
        if (l != 0 && k != 0) {   // Flush & Straight
            return STRAIGHTFLUSH;
        }
        if (l != 0) {
            return FLUSH;
        }
        if (k != 0) {
            return STRAIGHT;
        }

        return SINGLE;
    }

    boolean isSpecial() {
        // Only these four codes count as special; NONSPECIAL does not.
        int rule = getRule();

        return (rule == DRAGON || rule == THREEFLUSH ||
                rule == THREESTRAIGHT || rule == SIXPAIRS);
    }

    /**
     * Returns the localized name of the five-card rule. Special rules, NONSPECIAL and any other
     * code fall to the default and get the same text as SINGLE.
     */
    String getSubCode() {
        Context appContext = MainApplication.getAppContext();
        switch (this.getRule()) {
            case TWOPAIRS:
                return appContext.getString(R.string.twopair);
            case ONEPAIRS:
                return appContext.getString(R.string.onepair);
            case SINGLE:
                return appContext.getString(R.string.none);
            case STRAIGHT:
                return appContext.getString(R.string.straight);
            case THREEKIND:
                return appContext.getString(R.string.threekind);
            case FOURKIND:
                return appContext.getString(R.string.fourkind);
            case FULLHOUSE:
                return appContext.getString(R.string.fullhouse);
            case FLUSH:
                return appContext.getString(R.string.flush);
            case STRAIGHTFLUSH:
                return appContext.getString(R.string.straightflush);
            default:
                return appContext.getString(R.string.none);
        }
    }

    static class CardCompo {
        /**
         * pattern holds the shape bits from encode for each rank, nCount the card count for each
         * rank, and sCount the card count for each shape. Rank arrays index by number minus one,
         * with a fourteenth slot for the ace mirror.
         */
        final int[] pattern;
        final int[] nCount;
        final int[] sCount;

        CardCompo(CardList cards) {
            pattern = new int[14];
            nCount = new int[14];
            sCount = new int[4];

            for (int i = 0; i < cards.size(); i++) {
                Card card = cards.get(i);
                if (card != null) {
                    pattern[card.getNumber() - 1] |= encode(card.getShape());
                    nCount[card.getNumber() - 1]++;
                    sCount[card.getShape() - 1]++;
                } else {
                    // A null entry is logged at debug level and left out of every tally.
                    Log.d(TAG, cards.size() + cards.toString());
                }
            }
            // Fill the 1
            pattern[13] = pattern[0];
            nCount[13] = nCount[0];
        }

        int shapeCount(int shape) {
            return sCount[shape - 1];
        }

        // Returns the lowest shape present in the mask, or 0 if none
        int decode(int mask) {
            for (int shape = 1; shape <= 4; shape++) {
                if ((encode(shape) & mask) != 0) {
                    return shape;
                }
            }
            return 0;
        }

        /**
         * Shapes 1 to 4 map to bits 2, 4, 8 and 16, so bit 1 is never set and a zero mask means no
         * shape.
         */
        int encode(int shape) {
            return 1 << shape;
        }

    }

}
