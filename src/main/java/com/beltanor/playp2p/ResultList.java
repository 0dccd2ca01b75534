/*
 * Keeps a game's score history: the four players' nicks taken at creation, and a list of Result
 * rows that each hold four values in seat order. add inserts at index 0, so get(0) is the newest
 * result. isFromThis tells whether the current seats still hold the same nicks in the same order,
 * and toString serializes the whole object with Gson.
 */
package com.beltanor.playp2p;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;

class ResultList {
    static class Result{
        final int[] win;
        Result(int s0,int s1,int s2, int s3){
            win=new int[4];
            win[0]=s0;
            win[1]=s1;
            win[2]=s2;
            win[3]=s3;
        }
        @NonNull
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    private final String[] names;
    private final ArrayList<Result> list;
    ResultList(){
        names=new String[4];
        list=new ArrayList<>();
        for(int i=0;i<4;i++) names[i]= MainActivity.players.get(i).nick;
    }
    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
    boolean isFromThis(){
        // A null nick, stored or current, counts as a mismatch.
        for(int i=0;i<4;i++){
            if(names[i]==null || MainActivity.players.get(i).nick==null ||!MainActivity.players.get(i).nick.equals(names[i])) return false;
        }
        return true;
    }
    int size(){return list.size();}
    public void add(Result result) {list.add(0,result);
    }
    public Result get(int i){return list.get(i);
    }
    public void remove(int i) {list.remove(i);}
}
