/*
 * Starts each seat counted, with the built-in head of its own position; Gson reads and writes
 * these fields.
 */
package com.beltanor.playp2p;

/**
 * One seat: nickname, picture (>= 0 a built-in head, < 0 the own picture of slot -icon-1),
 * whether it plays and is scored, and its place at the host's table.
 */
class Player {
    String nick;
    int profile_icon;
    boolean counted;
    int position;

    Player(String nick, int position) {
        this.nick = nick;
        this.profile_icon = position;
        this.counted = true;
        this.position = position;
    }
}
