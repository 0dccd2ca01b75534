/*
 * Arranges a thirteen-card hand into three parts, HEAD of 3, SECOND of 5 and TAIL of 5, with FULL
 * holding all the cards, and scores the hand against another. getSubSets cuts a card list by
 * position into these parts, and combine writes the parts back into FULL in head, second, tail
 * order. getbest first tests the whole-hand special rules, then picks a split and moves pairs
 * between parts to strengthen it. validate and compareFull judge the result, and getRuleCode turns
 * its rules into display text.
 */
package com.beltanor.playp2p;

import android.content.Context;

class RuleSetList {
    private static final String TAG="com.beltanor.playp2p.RuleSetList";
    /**
     * Indexed by FULL, HEAD, SECOND and TAIL. The constructor fills only FULL, so validate,
     * compareFull and getRuleCode need the other three set first, as getSubSets or split does.
     */
    final RuleSet[] sets;
    static final int HEAD=1;
    static final int SECOND=2;
    static final int TAIL=3;
    private static final int FULL=0;
    RuleSetList(CardList cards){
        sets=new RuleSet[4];
        sets[FULL]=new RuleSet(cards,RuleSet.KFULL);
    }
    /**
     * A special hand is always valid. Otherwise the parts must not decrease, so a hand whose HEAD
     * beats its SECOND, or whose SECOND beats its TAIL, is invalid.
     */
    boolean validate(){
        if(!sets[FULL].isSpecial() &&
           (sets[SECOND].compare(sets[TAIL])>0 || sets[HEAD].compare(sets[SECOND])>0)) return false;
        return true;
    }
    void setRule(int r){
        sets[FULL].setRule(r);
    }
    private int getRule(){
        return sets[FULL].getRule();
    }
    /**
     * Each special whole-hand rule maps to one string. Other hands show one line per part, head
     * first, each line from that part's getSubCode.
     */
    String getRuleCode(){
        Context context= MainApplication.getAppContext();
        switch (getRule()){
            case RuleSet.SIXPAIRS:
                return context.getString(R.string.sixpair);
            case RuleSet.THREESTRAIGHT:
                return context.getString(R.string.threestraight);
            case RuleSet.THREEFLUSH:
                return context.getString(R.string.threeflush);
            case RuleSet.DRAGON:
                return context.getString(R.string.dragon);
            case RuleSet.WULONG:
                return context.getString(R.string.wulong);
            default:{
                // This is true only when HEAD and SECOND both have rule SINGLE; both then show as
                // none2.
                if(sets[HEAD].getRule()==RuleSet.SINGLE
                        && sets[HEAD].getRule()==sets[SECOND].getRule()){
                    return context.getString(R.string.none2)+"\n"+context.getString(R.string.none2)
                            +"\n"+ sets[TAIL].getSubCode();
                }
                return sets[HEAD].getSubCode()+"\n"+sets[SECOND].getSubCode()+"\n"+sets[TAIL].getSubCode();
            }
        }
    }
    /**
     * A positive result means this hand wins. Two invalid hands tie at 0, and a single invalid
     * hand loses by a fixed 3. A special hand beats an ordinary one by its own score. Two ordinary
     * hands add their three part comparisons, so part results of 1, -1 and 1 give 1.
     */
    int compareFull(RuleSetList another){
        boolean srcValid=validate();
        boolean anotherValid=another.validate();
        if(!srcValid && !anotherValid) return 0;
        if(!srcValid) return -3;
        if(!anotherValid) return 3;
        if(isSpecial() && another.isSpecial()){
            return sets[FULL].score()-another.sets[FULL].score();
        }
        if(isSpecial()) return sets[FULL].score();
        if(another.isSpecial()) return -another.sets[FULL].score();
        return sets[TAIL].compare(another.sets[TAIL])+
               sets[SECOND].compare(another.sets[SECOND])+
               sets[HEAD].compare(another.sets[HEAD]);
    }
    private void isValid(){
        if(sets[FULL].size()!=13) return;
        sets[HEAD].size();
        sets[SECOND].size();
        sets[TAIL].size();
    }
    CardList getCards(){return sets[FULL].getCards();}
    boolean isSpecial(){return sets[FULL].isSpecial();}
    private void removeAll(int sub, CardList removeCards){
        sets[sub].removeAll(removeCards);
    }
    private void addAll(int sub, CardList addCards){
        sets[sub].addAll(addCards);
    }
    /**
     * Returns this object for a dragon or six pairs, and a new RuleSetList from split otherwise,
     * so callers must use the returned value. FULL is sorted before any special check runs.
     */
    RuleSetList getbest(){
        RuleSetList dest=this;
        sets[FULL].sort();
        if(sets[FULL].isDragon()){
            setRule(RuleSet.DRAGON);
            return this;
        }
        // Whole-hand rules are tested in priority order: dragon, six pairs, three flushes, three
        // straights. The first match returns without the ordinary split below.
        if(sets[FULL].countNPair()>=6){
            setRule(RuleSet.SIXPAIRS);
            return this;
        }
        if(sets[FULL].countFlush() >=3){
            dest=sets[FULL].split(RuleSet.FLUSH);
            dest.combine();
            dest.setRule(RuleSet.THREEFLUSH);
            return dest;
        }
        int starts[]=new int[3];
        // countStraight fills starts for split(starts); at least three are needed.
        if(sets[FULL].countStraight(starts)>=3){
            RuleSetList newSets=sets[FULL].split(starts);
            newSets.combine();
            newSets.setRule(RuleSet.THREESTRAIGHT);
            return newSets;
        }
        // This is the default split. When SECOND is weaker than two pairs and TAIL's rule lies
        // strictly between TWOPAIRS and FOURKIND, a split made with TAIL's rule minus one is also
        // tried. It replaces dest only when dest.compareFull(lowered) is negative, meaning the
        // lowered split beats it. This relies on the rule constants being ordered ints.
        dest=sets[FULL].split(RuleSet.STRAIGHTFLUSH);
        if(dest.sets[SECOND].getRule() < RuleSet.TWOPAIRS
                && dest.sets[TAIL].getRule()<RuleSet.FOURKIND
                && dest.sets[TAIL].getRule()>RuleSet.TWOPAIRS){
            RuleSetList lowered=sets[FULL].split(dest.sets[TAIL].getRule()-1);
            if(dest.compareFull(lowered) < 0) dest=lowered;
        }
        isValid();
        // TAIL's pair is taken out before SECOND's pair is looked up. It is added back only after
        // secondPair has left, so hasOnepair on SECOND never returns the incoming pair.
        if(dest.sets[TAIL].getRule()==RuleSet.TWOPAIRS){
            if(dest.sets[SECOND].getRule()==RuleSet.ONEPAIRS){
                CardList tailPair=dest.sets[TAIL].hasOnepair();
                if(tailPair!=null) dest.removeAll(TAIL,tailPair);
                CardList secondPair=dest.sets[SECOND].hasOnepair();
                if(secondPair!=null){
                    dest.removeAll(SECOND,secondPair);
                    dest.addAll(TAIL,secondPair);
                }
                if(tailPair!=null) dest.addAll(SECOND,tailPair);
                // Each part whose cards changed has resetCompo called before combine rebuilds FULL
                // from the parts.
                dest.sets[TAIL].resetCompo();
                dest.sets[SECOND].resetCompo();
                dest.combine();
                return dest;
            }else if(dest.sets[SECOND].getRule()==RuleSet.TWOPAIRS
                    && dest.sets[HEAD].getRule()==RuleSet.ONEPAIRS){
                // Rotates one pair through the parts: TAIL's pair goes to HEAD, SECOND's to TAIL,
                // and HEAD's to SECOND. All three pairs are removed before any is added, so each
                // hasOnepair sees only its own part's cards.
                CardList tailPair=dest.sets[TAIL].hasOnepair();
                if(tailPair!=null) dest.removeAll(TAIL,tailPair);
                CardList secondPair=dest.sets[SECOND].hasOnepair();
                if(secondPair!=null) dest.removeAll(SECOND,secondPair);
                CardList headPair=dest.sets[HEAD].hasOnepair();
                if(headPair!=null) dest.removeAll(HEAD,headPair);
                if(secondPair!=null) dest.addAll(TAIL,secondPair);
                if(headPair!=null) dest.addAll(SECOND,headPair);
                if(tailPair!=null) dest.addAll(HEAD,tailPair);
                dest.sets[TAIL].resetCompo();
                dest.sets[SECOND].resetCompo();
                dest.sets[HEAD].resetCompo();
                dest.combine();
                return dest;
            }
        }
        isValid();
        if(dest.sets[SECOND].getRule()==RuleSet.TWOPAIRS){
            if(dest.sets[HEAD].getRule()==RuleSet.ONEPAIRS){
                // Swaps HEAD's pair with one of SECOND's pairs. Both pairs are looked up before
                // any card moves, so neither lookup can return the incoming pair.
                CardList secondPair=dest.sets[SECOND].hasOnepair();
                CardList headPair=dest.sets[HEAD].hasOnepair();
                if(headPair!=null) {
                    dest.addAll(SECOND,headPair);
                    dest.removeAll(HEAD,headPair);
                }
                if(secondPair!=null) {
                    dest.addAll(HEAD,secondPair);
                    dest.removeAll(SECOND,secondPair);
                }
                dest.sets[SECOND].resetCompo();
                dest.sets[HEAD].resetCompo();
            }else if(dest.sets[HEAD].getRule()==RuleSet.SINGLE
                    && dest.sets[TAIL].getRule()>RuleSet.STRAIGHT){
                // A second pair is found in a copy of SECOND without its first pair. HEAD's
                // singles then move into SECOND until it reaches 7 cards. Moving lowerPair to HEAD
                // leaves both parts with a pair: SECOND 5 to 7 to 5, HEAD 3 to 1 to 3.
                RuleSet secondCopy=dest.sets[SECOND].mkcopy();
                CardList firstPair=dest.sets[SECOND].hasOnepair();
                secondCopy.getCards().removeAll(firstPair);
                secondCopy.resetCompo();
                CardList lowerPair=secondCopy.hasOnepair();
                // move single cards from the head into the second set until it holds 7 cards
                for(int j=1;j< 14;j++){
                    if(dest.sets[HEAD].compo.nCount[j]==1){
                        Card card=dest.sets[HEAD].find(j);
                        dest.sets[SECOND].add(card);
                        dest.sets[HEAD].remove(card);
                        if(dest.sets[SECOND].size()==7) break;
                    }
                }
                // lowerPair comes from the copy with firstPair taken out, so it is a different
                // pair from firstPair, which stays in SECOND.
                dest.addAll(HEAD,lowerPair);
                dest.removeAll(SECOND,lowerPair);
                dest.sets[SECOND].setRule(RuleSet.ONEPAIRS);
                dest.sets[HEAD].setRule(RuleSet.ONEPAIRS);
                dest.sets[HEAD].resetCompo();
                dest.sets[SECOND].resetCompo();
            }
        }
        dest.combine();
        return dest;
    }
    /**
     * Cuts from by index: positions 0 to 2 become HEAD, 3 to 7 SECOND and 8 to 12 TAIL, and FULL
     * is rebuilt from the whole list, so from needs at least 13 cards.
     */
    static RuleSetList getSubSets(CardList from){
        RuleSetList dest=new RuleSetList(from);
        for(int s=0;s<4;s++){
            CardList partCard=new CardList();
            switch (s){
                case 0:
                    for(int j=8;j<13;j++)    partCard.addcp(from.get(j));
                    dest.sets[TAIL]=new RuleSet(partCard,RuleSet.KTAIL);
                    break;
                case 1:
                    for(int j=3;j<8;j++)    partCard.addcp(from.get(j));
                    dest.sets[SECOND]=new RuleSet(partCard,RuleSet.KSECOND);
                    break;
                case 2:
                    for(int j=0;j<3;j++)    partCard.addcp(from.get(j));
                    dest.sets[HEAD]=new RuleSet(partCard,RuleSet.KHEAD);
                    break;
                default:
                    dest.sets[FULL]=new RuleSet(from,RuleSet.KFULL);
                    break;
            }
        }
        return dest;
    }
    /**
     * Clears FULL and refills it in HEAD, SECOND, TAIL order, matching the layout of getSubSets.
     * p3 counts the HEAD cards used. A SECOND or TAIL shorter than 5 is topped up with HEAD cards
     * past the third, and a part that is not exactly its size contributes at most its first three
     * or five cards.
     */
    private void combine(){
        isValid();
        int p3=0;
        int p5=0;
        sets[FULL].clear();
        if(sets[HEAD].size()==3){
            addAll(FULL,sets[HEAD].getCards());
            p3=3;
        }else {
            for(p3=0;p3<sets[HEAD].size() && p3<3;p3++) sets[FULL].add(sets[HEAD].getCard(p3));
        }
        if(sets[SECOND].size()==5){
            addAll(FULL,sets[SECOND].getCards());
        } else {
            for(p5=0;p5<sets[SECOND].size() && p5<5;p5++) sets[FULL].add(sets[SECOND].getCard(p5));
            // Example: with 5 cards in HEAD and 3 in SECOND, FULL gets HEAD's first three cards,
            // then SECOND's three, then HEAD's fourth and fifth, so the second stretch is 5 long.
            for(;p5<5 && p3<sets[HEAD].size();p3++,p5++) sets[FULL].add(sets[HEAD].getCard(p3));
        }
        if(sets[TAIL].size()==5){
            addAll(FULL,sets[TAIL].getCards());
        }else {
            for(p5=0;p5<sets[TAIL].size() && p5<5;p5++) sets[FULL].add(sets[TAIL].getCard(p5));
            for(;p5<5 && p3<sets[HEAD].size();p3++,p5++) sets[FULL].add(sets[HEAD].getCard(p3));
        }
        //三道皆为顺子
        if(sets[TAIL].getRule()==RuleSet.STRAIGHT && sets[SECOND].getRule()==RuleSet.STRAIGHT
                && sets[HEAD].hasStraight(3)!=null){
            // Reached only when TAIL and SECOND both have rule STRAIGHT and HEAD holds a three-card
            // straight.
            sets[HEAD].setRule(RuleSet.STRAIGHT);
            sets[FULL].setRule(RuleSet.THREESTRAIGHT);
        }
    }
}
