package com.beltanor.playp2p;

import android.content.Context;

/**
 * One 13-card hand: FULL at index 0, plus HEAD (1), SECOND (2) and TAIL (3). getSubSets fills
 * these with 3, 5 and 5 cards.
 */
class RuleSetList {
    private static final String TAG="com.beltanor.playp2p.RuleSetList";
    final RuleSet[] sets;
    static final int HEAD=1;
    static final int SECOND=2;
    static final int TAIL=3;
    private static final int FULL=0;
    RuleSetList(CardList cards){
        sets=new RuleSet[4];
        sets[FULL]=new RuleSet(cards,3);
    }
    /**
     * Special hands skip the order check. Others must have HEAD no stronger than SECOND and SECOND
     * no stronger than TAIL. Sets 1 to 3 must already exist.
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
    String getRuleCode(){
        Context context= MainApplication.getAppContext();
        switch (getRule()){
            case 11:
                return context.getString(R.string.sixpair);
            case 12:
                return context.getString(R.string.threestraight);
            case 13:
                return context.getString(R.string.threeflush);
            case 14:
                return context.getString(R.string.dragon);
            case -1:
                return context.getString(R.string.wulong);
            default:{
                // This is true only when HEAD and SECOND both have rule 1; both then show as
                // none2.
                if(sets[1].getRule()==1 && sets[1].getRule()==sets[2].getRule()){
                    return context.getString(R.string.none2)+"\n"+context.getString(R.string.none2)
                            +"\n"+ sets[3].getSubCode();
                }
                return sets[1].getSubCode()+"\n"+sets[2].getSubCode()+"\n"+sets[3].getSubCode();
            }
        }
    }
    /**
     * Positive means this hand wins. Both invalid gives 0, and one invalid gives -3 or 3. Two
     * special hands give the score difference. Special against ordinary gives the special hand's
     * score. Otherwise the result is the sum of the three part comparisons.
     */
    int compareFull(RuleSetList atkin){
        boolean srcValid=validate();
        boolean atkValid=atkin.validate();
        if(!srcValid && !atkValid) return 0;
        if(!srcValid) return -3;
        if(!atkValid) return 3;
        if(isSpecial() && atkin.isSpecial()){
            return sets[FULL].score()-atkin.sets[FULL].score();
        }
        if(isSpecial()) return sets[FULL].score();
        if(atkin.isSpecial()) return -atkin.sets[FULL].score();
        return sets[TAIL].compare(atkin.sets[TAIL])+
               sets[SECOND].compare(atkin.sets[SECOND])+
               sets[HEAD].compare(atkin.sets[HEAD]);
    }
    private void isValid(){
        if(sets[FULL].size()!=13) return;
        sets[1].size();
        sets[2].size();
        sets[3].size();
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
     * Special layouts are tried in a fixed order: dragon (14), six pairs (11), three flushes (13),
     * three straights (12). The first match wins. Dragon and six pairs return this hand without
     * splitting.
     */
    RuleSetList getbest(){
        RuleSetList dest=this;
        sets[FULL].sort();
        if(sets[FULL].isDragon()){
            setRule(14);
            return this;
        }
        if(sets[FULL].countNPair()>=6){
            setRule(11);
            return this;
        }
        if(sets[FULL].countFlush() >=3){
            dest=sets[FULL].split(6);
            dest.combine();
            dest.setRule(13);
            return dest;
        }
        int r[]=new int[3];
        // countStraight fills r for split(r); at least three are needed.
        int ct=sets[FULL].countStraight(r);
        if(ct>=3){
            RuleSetList newSets=sets[FULL].split(r);
            newSets.combine();
            newSets.setRule(12);
            return newSets;
        }
        dest=sets[FULL].split(9);
        // If SECOND is below rule 3 and TAIL's rule is 4 to 7, a split with TAIL's rule minus one
        // is also tried, for example rule 5 tries split(4). It is kept when it compares better.
        if(dest.sets[SECOND].getRule() < 3 && dest.sets[TAIL].getRule()<8
                && dest.sets[TAIL].getRule()>3){
            RuleSetList b7=sets[FULL].split(dest.sets[TAIL].getRule()-1);
            if(dest.compareFull(b7) < 0) dest=b7;
        }
        isValid();
        // TAIL's pair is taken out before SECOND's pair is looked up. It is added back only after
        // swap0 has left, so hasOnepair on SECOND never returns the incoming pair.
        if(dest.sets[TAIL].getRule()==3){
            if(dest.sets[SECOND].getRule()==2){
                CardList swap3=dest.sets[TAIL].hasOnepair();
                if(swap3!=null) dest.removeAll(TAIL,swap3);
                CardList swap0=dest.sets[SECOND].hasOnepair();
                if(swap0!=null){
                    dest.removeAll(SECOND,swap0);
                    dest.addAll(TAIL,swap0);
                }
                if(swap3!=null) dest.addAll(SECOND,swap3);
                // Counts are reset after the moves so each part's rule reflects its new cards.
                dest.sets[TAIL].resetCompo();
                dest.sets[SECOND].resetCompo();;
                dest.combine();
                return dest;
            }else if(dest.sets[SECOND].getRule()==3 && dest.sets[1].getRule()==2){
                CardList swap3=dest.sets[TAIL].hasOnepair();
                if(swap3!=null) dest.removeAll(TAIL,swap3);
                CardList swap2=dest.sets[SECOND].hasOnepair();
                if(swap2!=null) dest.removeAll(SECOND,swap2);
                CardList swap1=dest.sets[1].hasOnepair();
                if(swap1!=null) dest.removeAll(1,swap1);
                if(swap2!=null) dest.addAll(TAIL,swap2);
                if(swap1!=null) dest.addAll(SECOND,swap1);
                if(swap3!=null) dest.addAll(1,swap3);
                dest.sets[TAIL].resetCompo();
                dest.sets[SECOND].resetCompo();
                dest.sets[1].resetCompo();
                dest.combine();
                return dest;
            }
        }
        isValid();
        if(dest.sets[SECOND].getRule()==3){
            // Both pairs are found before either set changes, so HEAD and SECOND simply trade
            // their pairs.
            if(dest.sets[1].getRule()==2){
                CardList swap2=dest.sets[SECOND].hasOnepair();
                CardList swap1=dest.sets[1].hasOnepair();
                if(swap1!=null) {
                    dest.addAll(SECOND,swap1);
                    dest.removeAll(1,swap1);
                }
                if(swap2!=null) {
                    dest.addAll(1,swap2);
                    dest.removeAll(SECOND,swap2);
                }
                dest.sets[SECOND].resetCompo();
                dest.sets[1].resetCompo();
            }else if(dest.sets[1].getRule()==1 && dest.sets[TAIL].getRule()>5){
                // A second pair is found in a copy of SECOND without its first pair. HEAD's
                // singles then move into SECOND until it reaches 7 cards. Moving swap2 to HEAD
                // leaves both parts with a pair: SECOND 5 to 7 to 5, HEAD 3 to 1 to 3.
                RuleSet copy3=dest.sets[SECOND].mkcopy();
                CardList swap3=dest.sets[SECOND].hasOnepair();
                copy3.getCards().removeAll(swap3);
                copy3.resetCompo();
                CardList swap2=copy3.hasOnepair();
                // move single cards from the head into the second set until it holds 7 cards
                for(int j=1;j< 14;j++){
                    if(dest.sets[1].compo.nCount[j]==1){
                        Card k=dest.sets[1].find(j);
                        dest.sets[SECOND].add(k);
                        dest.sets[1].remove(k);
                        if(dest.sets[SECOND].size()==7) break;
                    }
                }
                dest.addAll(1,swap2);
                dest.removeAll(SECOND,swap2);
                dest.sets[SECOND].setRule(2);
                dest.sets[1].setRule(2);
                dest.sets[1].resetCompo();
                dest.sets[SECOND].resetCompo();
            }
        }
        dest.combine();
        return dest;
    }
    /**
     * from needs at least 13 cards in order: 0 to 2 go to HEAD, 3 to 7 to SECOND, 8 to 12 to TAIL.
     * The parts get copies, and FULL is rebuilt from from.
     */
    static RuleSetList getSubSets(CardList from){
        RuleSetList dest=new RuleSetList(from);
        for(int s=0;s<4;s++){
            CardList partCard=new CardList();
            switch (s){
                case 0:
                    for(int j=8;j<13;j++)    partCard.addcp(from.get(j));
                    dest.sets[TAIL]=new RuleSet(partCard,0);
                    break;
                case 1:
                    for(int j=3;j<8;j++)    partCard.addcp(from.get(j));
                    dest.sets[SECOND]=new RuleSet(partCard,1);
                    break;
                case 2:
                    for(int j=0;j<3;j++)    partCard.addcp(from.get(j));
                    dest.sets[1]=new RuleSet(partCard,2);
                    break;
                default:
                    dest.sets[0]=new RuleSet(from,3);
                    break;
            }
        }
        return dest;
    }
    /**
     * FULL is rebuilt as HEAD, SECOND, TAIL. A part with extra cards contributes only its first 3
     * or 5, and a short SECOND or TAIL is topped up with HEAD's leftovers. For example, with a
     * 5-card HEAD and a 3-card SECOND, FULL gets HEAD 0 to 2, then SECOND, then HEAD 3 and 4.
     */
    private void combine(){
        isValid();
        int p3=0;
        int p5=0;
        sets[FULL].clear();
        if(sets[1].size()==3){
            addAll(FULL,sets[1].getCards());
            p3=3;
        }else {
            for(p3=0;p3<sets[1].size() && p3<3;p3++) sets[FULL].add(sets[1].getCard(p3));
        }
        if(sets[SECOND].size()==5){
            addAll(FULL,sets[SECOND].getCards());
        } else {
            for(p5=0;p5<sets[SECOND].size() && p5<5;p5++) sets[FULL].add(sets[SECOND].getCard(p5));
            for(;p5<5 && p3<sets[1].size();p3++,p5++) sets[FULL].add(sets[1].getCard(p3));
        }
        if(sets[TAIL].size()==5){
            addAll(FULL,sets[TAIL].getCards());
        }else {
            for(p5=0;p5<sets[TAIL].size() && p5<5;p5++) sets[FULL].add(sets[TAIL].getCard(p5));
            for(;p5<5 && p3<sets[1].size();p3++,p5++) sets[FULL].add(sets[1].getCard(p3));
        }
        //三道皆为顺子
        if(sets[TAIL].getRule()==5 && sets[SECOND].getRule()==5
                && sets[1].hasStraight(3)!=null){
            // Reached only when TAIL and SECOND both have rule 5 and HEAD holds a three-card
            // straight.
            sets[1].setRule(5);
            sets[FULL].setRule(12);
        }
    }
}
