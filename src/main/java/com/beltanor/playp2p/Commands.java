/*
 * Wraps one message as three fixed fields that Gson writes as an object, and turns it into the
 * bytes BluetoothChatService frames and sends.
 */
package com.beltanor.playp2p;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

/**
 * One message between phones: the sender's seat, a code (see README) and an argument, as JSON.
 */
class Commands {
    final int from;
    final int code;
    final String argument;

    Commands(int from, int code, String argument) {
        this.from = from;
        this.code = code;
        this.argument = argument;
    }

    Commands(int code) {
        // Seat 0 and no argument; Gson leaves the null argument out of the JSON.
        this(0, code, null);
    }

    /**
     * In the platform's charset, which myHandler decodes with.
     */
    byte[] toBytes() {
        return toString().getBytes();
    }

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
