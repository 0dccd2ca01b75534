package com.beltanor.playp2p;

import com.google.gson.Gson;

import java.util.ArrayList;

// toString serializes the list as JSON
class PlayerList extends ArrayList<Player> {
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
