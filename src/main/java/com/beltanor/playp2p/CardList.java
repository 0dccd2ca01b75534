/*
 * Keeps an ArrayList of cards whose cached rule every changing method resets, while mkCopy and
 * copy carry it over. The lookups map numbers to CardCompo indexes through atIndex, and sort,
 * sortShape and swap reorder the list in place.
 */
package com.beltanor.playp2p;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of cards that also caches the rule RuleSet computed for it (UNKNOWN until then). Any
 * change of the cards drops the cached rule. Indexes taken by find, findCard and findNot are
 * CardCompo indexes: number - 1, where 13 is the ace again. toString writes the cards as JSON.
 */
class CardList extends ArrayList<Card> {
    /**
     * transient keeps Gson from writing it, so toString yields only the cards.
     */
    private transient int rule;

    int getRule() { return rule; }

    void setRules(int rule) { this.rule = rule; }

    private static boolean atIndex(Card card, int index) {
        // Number 2 gives index 1 and the king 12; the ace matches both 0 and 13, and null entries
        // never match.
        return card != null && (card.getNumber() - 1 == index || (index == 13 && card.getNumber() == 1));
    }

    /**
     * First card at the CardCompo index, or null.
     */
    Card find(int index) {
        for (Card card : this)
            if (atIndex(card, index)) return card;
        return null;
    }

    Card findCard(int index, int shape) {
        for (Card card : this)
            if (atIndex(card, index) && card.getShape() == shape) return card;
        return null;
    }

    /**
     * A card at the CardCompo index whose shape is not the one given, or null.
     */
    Card findNot(int index, int shape) {
        for (Card card : this)
            if (atIndex(card, index) && card.getShape() != shape) return card;
        return null;
    }

    /**
     * Adds the card, null included (a card that was not found): cards never change, so the card
     * itself serves as its copy.
     */
    void addcp(Card card) {
        add(card);
    }

    CardList mkCopy() {
        CardList copy = new CardList();
        copy.addAll(this);
        // Set after addAll, which has just reset the copy's rule to UNKNOWN.
        copy.rule = rule;
        return copy;
    }

    /**
     * Makes this list hold the cards of another, with the other's rule.
     */
    void copy(CardList from) {
        clear();
        addAll(from);
        // Comes after clear and addAll, which both reset it; with the steps the other way round
        // the rule would end as UNKNOWN.
        rule = from.rule;
    }

    void swap(int i, int j) {
        Collections.swap(this, i, j);
        // Collections.swap goes through set, which this class doesn't override, so the rule is
        // dropped here.
        rule = RuleSet.UNKNOWN;
    }

    /**
     * By number, the ace highest (Card's order), suits apart by shape.
     */
    void sort() {
        rule = RuleSet.UNKNOWN;
        // ArrayList's own sort doesn't pass through add, hence the reset above; a 2 comes first
        // and an ace last, equal ranks by rising shape.
        sort(Comparator.<Card>naturalOrder().thenComparing(Card::getShape));
    }

    void sortShape() {
        rule = RuleSet.UNKNOWN;
        // All cards of shape 1 first, each shape run in rank order with its ace last.
        sort(Comparator.comparing(Card::getShape).thenComparing(Comparator.naturalOrder()));
    }

    /**
     * Arranges the hand in place as RuleSetList.getbest finds best: head 0-2, middle 3-7,
     * tail 8-12. getbest works on this very list.
     */
    void optimize() {
        RuleSetList.getSubSets(this).getbest();
    }

    @Override
    public boolean add(Card card) {
        // Each changing override below drops the cache before delegating.
        rule = RuleSet.UNKNOWN;
        return super.add(card);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends Card> cards) {
        rule = RuleSet.UNKNOWN;
        return super.addAll(cards);
    }

    @Override
    public boolean remove(Object card) {
        rule = RuleSet.UNKNOWN;
        return super.remove(card);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> cards) {
        rule = RuleSet.UNKNOWN;
        return super.removeAll(cards);
    }

    @Override
    public void clear() {
        rule = RuleSet.UNKNOWN;
        super.clear();
    }

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
