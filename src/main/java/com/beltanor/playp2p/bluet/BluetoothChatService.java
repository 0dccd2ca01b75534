/*
 * Runs one connection slot on three kinds of thread: AcceptThread waits for a single incoming
 * socket and hands it to MainActivity.onAccept, ConnectThread dials a host and then calls
 * connected, and ConnectedThread reads framed commands until the socket fails. The thread fields
 * and the state are guarded by the service's own lock, and each thread checks that it is still the
 * current one before reporting, so a cancelled thread stays silent. State changes, read commands
 * and errors reach the slot's Handler as messages rather than callbacks.
 */
package com.beltanor.playp2p.bluet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.beltanor.playp2p.MainActivity;
import com.beltanor.playp2p.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * One Bluetooth slot: listens (the host's slot 0), connects to a host (a client's slot 0) or
 * carries an accepted connection (the host's slots 1..3). Each command goes as its length and
 * its bytes, and reaches the handler whole. Messages to the handler: 601 state (arg1), 602 read
 * (obj bytes, arg1 length), 603 written, 605 text (Bundle "toast"), 606 listen again.
 */
public class BluetoothChatService {
    private static final String TAG = BluetoothChatService.class.getSimpleName();
    private static final String NAME = "PlayP2P";
    private static final UUID MY_UUID = UUID.fromString("7f3c2a9e-5b1d-4e8a-9c61-2d4b8f0a6e13");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final MainActivity mActivity;
    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    /**
     * volatile because cancel closes it from another thread while the accept thread may be setting
     * it.
     */
    private volatile BluetoothServerSocket mServerSocket;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;
    public String deviceName;

    public BluetoothChatService(MainActivity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The status text of a slot in a state, 0 for none.
     */
    public static int state_text(int slot, int state) {
        switch (state) {
            case STATE_CONNECTED:
                return R.string.title_connected_to;
            case STATE_CONNECTING:
                return R.string.title_connecting;
            case STATE_LISTEN:
                // Listening on a host's slot 0 means waiting for phones; any other listen state
                // reads as scanning.
                return slot == 0 && MainActivity.isServer() ? R.string.wait_connect : R.string.scanning;
            default:
                return 0;
        }
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        // Every state change posts 601 with the state as arg1, except stop, which sets the state
        // without a message.
        mHandler.obtainMessage(601, state, -1).sendToTarget();
    }

    /**
     * Drops any connection; a host then listens for the next phone.
     */
    public synchronized void start() {
        cancelConnecting();
        // A client only marks itself listening; the host keeps at most one accept thread.
        if (MainActivity.isServer() && mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        cancelConnecting();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Carries an open socket from now on.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnecting();
        try {
            // Reading the name can throw without the Bluetooth connect permission; the address is
            // kept instead.
            deviceName = device.getName();
        } catch (SecurityException e) {
            deviceName = device.getAddress();
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnecting();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        // Set directly, so no 601 reaches the handler.
        mState = STATE_NONE;
    }

    /**
     * Called only from synchronized methods, which hold the lock it needs.
     */
    private void cancelConnecting() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Sends one command when connected; nothing otherwise.
     */
    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            // The thread is taken under the lock but written to outside it, so a slow write holds
            // up no state change.
            if (mState != STATE_CONNECTED) return;
            thread = mConnectedThread;
        }
        // ConnectedThread.write is synchronized, so frames from two callers never interleave.
        thread.write(out);
    }

    private void connectionFailed() {
        // The text goes out first, then state none, so the handler sees the reason before the
        // state.
        Message msg = mHandler.obtainMessage(605);
        Bundle bundle = new Bundle();
        bundle.putString("toast", mActivity.getString(R.string.con_failed));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_NONE);
    }

    private class AcceptThread extends Thread {
        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                // Blocks until one phone connects; the server socket is closed at once, so each
                // listen takes one connection.
                socket = mServerSocket.accept();
                mServerSocket.close();
            } catch (IOException | SecurityException e) {
                // A failed or cancelled accept ends here without 606; the finally below still
                // runs.
                Log.d(TAG, "listening ended", e);
                return;
            } finally {
                synchronized (BluetoothChatService.this) {
                    if (mAcceptThread == this) mAcceptThread = null;
                }
            }
            try {
                // A full table refuses the socket, which is closed here.
                if (!mActivity.onAccept(socket)) socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of a refused socket failed", e);
            }
            // Sent for accepted and refused sockets alike.
            mHandler.obtainMessage(606).sendToTarget();
        }

        void cancel() {
            // interrupt alone doesn't end a blocking accept; closing the server socket makes
            // accept throw.
            interrupt();
            try {
                if (mServerSocket != null) mServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of server socket failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
                mSocket.connect();
            } catch (IOException | SecurityException e) {
                synchronized (BluetoothChatService.this) {
                    // A replaced or cancelled attempt reports nothing.
                    if (mConnectThread != this) return;
                    mConnectThread = null;
                }
                connectionFailed();
                return;
            }
            synchronized (BluetoothChatService.this) {
                if (mConnectThread != this) return;
                mConnectThread = null;
                // Called under the lock; synchronized methods re-enter it, so the check and the
                // switch happen together.
                connected(mSocket, mDevice);
            }
        }

        void cancel() {
            try {
                // Closing the socket makes a pending connect throw, ending run.
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connect socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (true) {
                    // Each frame is a 4-byte big-endian length followed by that many bytes; a
                    // 57-byte command arrives as 0, 0, 0, 57 and then the JSON. A new buffer per
                    // frame lets the handler keep it.
                    byte[] buffer = new byte[in.readInt()];
                    in.readFully(buffer);
                    mHandler.obtainMessage(602, buffer.length, -1, buffer).sendToTarget();
                }
            } catch (IOException e) {
                // Also reached when cancel closes the socket; only the current thread then reports
                // state none.
                synchronized (BluetoothChatService.this) {
                    if (mConnectedThread != this) return;
                    mConnectedThread = null;
                    setState(STATE_NONE);
                }
            }
        }

        synchronized void write(byte[] buffer) {
            try {
                // DataOutputStream writes the length big-endian, matching readInt on the other
                // side.
                DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
                out.writeInt(buffer.length);
                out.write(buffer);
                out.flush();
                // 603 hands back the same bytes that were sent.
                mHandler.obtainMessage(603, buffer.length, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connected socket failed", e);
            }
        }
    }
}
