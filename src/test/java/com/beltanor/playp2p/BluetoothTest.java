/*
 * Drives MainActivity under Robolectric and plays the remote phones itself. The shadowed adapter
 * starts switched on and discoverable, with the Bluetooth permissions granted. Host tests open the
 * host menu, wait until the first chat service holds a server socket, then connect fake devices to
 * that socket. Client tests pick a bonded host through DeviceListActivity. Messages to the app are
 * written into a socket's input feeder as a four-byte length followed by a Commands object's
 * bytes. Replies are read from the output sink the same way and parsed as JSON with Gson. The
 * tests read the static MainActivity.mChatService array: slot 0 is the listening or joining
 * service, and slot 1 onward holds the seated phones.
 */
package com.beltanor.playp2p;

import static com.beltanor.playp2p.GameTest.idle;
import static com.beltanor.playp2p.GameTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beltanor.playp2p.bluet.BluetoothChatService;
import com.beltanor.playp2p.bluet.DeviceListActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;

/**
 * A table of phones: the test plays the other phones through the sockets' streams.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Granted in setUp; one test denies them to follow the path where the app asks for them first.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};
    private BluetoothAdapter adapter;
    private ShadowBluetoothAdapter radio;
    private MainActivity activity;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        radio = shadowOf(adapter);
        radio.setEnabled(true);
        // Starting fully discoverable means hosting starts no discoverable request, unless a test
        // lowers the scan mode.
        radio.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // setup() runs create, start and resume; idle then lets posted main-thread work finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Looks only in the object's own class, because getDeclaredField does not search superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns null until slot 0 exists. arrive compares the socket object returned here before and
     * after a phone connects.
     */
    private static BluetoothServerSocket listening() {
        try {
            return MainActivity.mChatService[0] == null ? null
                    : (BluetoothServerSocket) field(MainActivity.mChatService[0], "mServerSocket");
        } catch (Exception e) {
            // Wrapped as an unchecked error so the waitFor lambdas can call this.
            throw new AssertionError(e);
        }
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.table_area);
    }

    private void tap(int id) {
        // performClick returns true only when a click listener is set, so a button without one
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int rows() {
        // The number of rows in the score table.
        return ((RecyclerView) activity.findViewById(R.id.recyclerList)).getAdapter().getItemCount();
    }

    private void host() throws Exception {
        menu(R.id.but_host);
        waitFor(() -> listening() != null);
    }

    /** A phone that connects to the listening host. */
    private BluetoothSocket arrive(String address, String name) throws Exception {
        // The shadow device gets the name that the host shows in its status line, such as
        // "Connected to Phone B".
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothServerSocket before = listening();
        // Hands the device to the host's pending accept and returns the socket through which the
        // test plays that phone.
        BluetoothSocket socket = shadowOf(before).deviceConnected(device);
        // A different server socket means the host took this phone and is listening again. For a
        // phone the host does not seat, the socket is still returned.
        waitFor(() -> listening() != null && listening() != before);
        return socket;
    }

    private static void send(BluetoothSocket socket, int code, String argument) throws IOException {
        // Framed as a big-endian int length then the bytes. They go into the input feeder so the
        // app reads them as incoming data.
        byte[] bytes = new Commands(1, code, argument).toBytes();
        DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static Commands read(BluetoothSocket socket) throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // Waits until at least the four-byte length prefix is present; readFully then blocks until
        // the whole body has arrived.
        waitFor(() -> {
            try {
                return sink.available() >= 4;
            } catch (IOException e) {
                return false;
            }
        });
        DataInputStream in = new DataInputStream(sink);
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        // The bytes are decoded with the platform default charset before Gson parses them.
        return new Gson().fromJson(new String(bytes), Commands.class);
    }

    private void cut(int position) {
        tap(R.id.cut_deck);
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the ListView itself or a view that holds one under the list
        // id. In these tests, position 1 chooses a quarter cut and position 2 a half cut.
        ListView cuts = popup instanceof ListView ? (ListView) popup : popup.findViewById(android.R.id.list);
        cuts.performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void bluetoothMenusAskForThePermissionsFirst() throws Exception {
        // While the permissions are denied, the host menu must not create a chat service.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        menu(R.id.but_host);
        assertNull(MainActivity.mChatService[0]);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = new int[PERMISSIONS.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Feeding back the same request code with every permission granted lets the activity carry
        // out the hosting it put off.
        activity.onRequestPermissionsResult(request, PERMISSIONS, granted);
        idle();
        assertTrue(MainActivity.isServer());
        assertNotNull(MainActivity.mChatService[0]);
    }

    @Test
    public void hostEnablesListensAndSeatsUpToThreePhones() throws Exception {
        // With the radio off and only connectable, hosting starts two activities: first the
        // discoverable request, then the enable request, read here in that order.
        radio.setEnabled(false);
        radio.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        menu(R.id.but_host);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(activity).getNextStartedActivity().getAction());
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertFalse(((CheckBox) activity.findViewById(R.id.player2)).isChecked());
        radio.setEnabled(true);
        // Answering the enable request with RESULT_OK is what makes the host begin listening.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        waitFor(() -> listening() != null);
        assertEquals(activity.getString(R.string.wait_connect), text(R.id.conn1_status));

        arrive("00:11:22:33:44:01", "Phone B");
        waitFor(() -> text(R.id.conn2_status).equals("Connected to Phone B"));
        // A connected phone ticks the second seat.
        assertTrue(((CheckBox) activity.findViewById(R.id.player2)).isChecked());
        arrive("00:11:22:33:44:02", "Phone C");
        arrive("00:11:22:33:44:03", "Phone D");
        waitFor(() -> text(R.id.conn4_status).equals("Connected to Phone D"));
        // The fifth arrival is turned away: its socket is never connected, and slot 1 still holds
        // the first phone.
        BluetoothSocket fifth = arrive("00:11:22:33:44:04", "Phone E");
        assertFalse(fifth.isConnected());
        assertEquals("Phone B", MainActivity.mChatService[1].deviceName);

        // a host does not join another table
        menu(R.id.but_secure);
        assertEquals(activity.getString(R.string.disableInHost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostConnectionFreesTheSlotAndTheHostListensOn() throws Exception {
        host();
        BluetoothSocket phone = arrive("00:11:22:33:44:01", "Phone B");
        waitFor(() -> MainActivity.mChatService[1] != null);
        // Closing the feeder ends the stream the host reads from, which the host reports as a lost
        // connection.
        shadowOf(phone).getInputStreamFeeder().close();
        waitFor(() -> text(R.id.conn2_status).equals(activity.getString(R.string.con_lost)));
        assertNull(MainActivity.mChatService[1]);
        // The freed second seat is taken by the next phone, and its status line changes.
        arrive("00:11:22:33:44:02", "Phone C");
        waitFor(() -> text(R.id.conn2_status).equals("Connected to Phone C"));

        // A handler message with code 605 and a "toast" string in its bundle puts that string into
        // the first status line.
        Message message = activity.getFirstHandle().obtainMessage(605);
        Bundle bundle = new Bundle();
        bundle.putString("toast", ": hello");
        message.setData(bundle);
        message.sendToTarget();
        idle();
        assertEquals(": hello", text(R.id.conn1_status));
    }

    @Test
    public void discoverableIsAskedUnlessAlready() throws Exception {
        host();
        menu(R.id.but_discover);
        // No discoverable request is started while the mode is still discoverable from setUp;
        // after lowering it, the same menu asks.
        assertNull(shadowOf(activity).getNextStartedActivity());
        radio.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        menu(R.id.but_discover);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Joins the bonded host "Table" through the device list; returns the client's socket. */
    private BluetoothSocket join() throws Exception {
        BluetoothDevice table = adapter.getRemoteDevice("00:11:22:33:44:00");
        shadowOf(table).setName("Table");
        // Bonding the host makes it the single row of the paired list.
        radio.setBondedDevices(new HashSet<>(Collections.singleton(table)));
        menu(R.id.but_secure);
        assertEquals(activity.getString(R.string.scanning), text(R.id.conn1_status));
        // The device list is built from the very intent the activity asked with, so its result can
        // be fed back to that request.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<DeviceListActivity> list =
                Robolectric.buildActivity(DeviceListActivity.class, asked).setup();
        ListView paired = list.get().findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());

        list.get().findViewById(R.id.button_scan).performClick();
        // The scan button starts discovery on the shadow adapter. The found device is not bonded,
        // so it lands in the new-devices list.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:09");
        list.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        assertEquals(1, ((ListView) list.get().findViewById(R.id.new_devices)).getAdapter().getCount());

        // Row 0 reads "Table\n00:11:22:33:44:00", so the listener returns the host's address.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        Intent chosen = shadowOf(list.get()).getResultIntent();
        assertEquals("00:11:22:33:44:00", chosen.getStringExtra("device_address"));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, chosen);
        waitFor(() -> text(R.id.conn1_status).equals("Connected to Table"));
        // The client's socket sits two private fields deep: the connected thread of the slot 0
        // service, then its socket.
        return (BluetoothSocket) field(field(MainActivity.mChatService[0], "mConnectedThread"), "mSocket");
    }

    @Test
    public void clientJoinsAndConnectsToTheChosenDevice() throws Exception {
        join();
        assertFalse(MainActivity.isSelfplay());
        assertEquals(BluetoothChatService.STATE_CONNECTED, MainActivity.mChatService[0].getState());
    }

    @Test
    public void hostTakesItsClientThroughAGame() throws Exception {
        host();
        BluetoothSocket phone = arrive("00:11:22:33:44:01", "Phone B");
        // Waits until the arriving phone's seat is counted in the game.
        waitFor(() -> MainActivity.players.get(1).counted);
        ((CheckBox) activity.findViewById(R.id.player3)).setChecked(true); // a computer seat

        tap(R.id.fabstart);
        // Pressing start sends the phone 301 then 313; the next button sends 302.
        assertEquals(301, read(phone).code);
        assertEquals(313, read(phone).code);
        tap(R.id.fab);
        assertEquals(302, read(phone).code);

        // This hand is taken before the cut. After the phone asks for a quarter cut with 304, the
        // local first card must equal the fourth card of this earlier hand.
        CardList top = activity.currentDeck.hand(1);
        send(phone, 304, Integer.toString(R.id.cut_quarter));
        waitFor(() -> activity.currentDeck.hand(0).get(0).equals(top.get(3)));
        // A local cut at position 1 is also sent as 304, with the quarter id as its argument.
        cut(1);
        Commands cut = read(phone);
        assertEquals(304, cut.code);
        assertEquals(Integer.toString(R.id.cut_quarter), cut.argument);

        CardList theirs = activity.currentDeck.hand(1);
        tap(R.id.dispense);
        // Dealing sends the phone its 13 cards as JSON under 303, equal to hand 1.
        Commands dealt = read(phone);
        assertEquals(303, dealt.code);
        assertEquals(theirs, new Gson().fromJson(dealt.argument, CardList.class));

        tap(R.id.but_optimize);
        waitFor(() -> !text(R.id.my_set).isEmpty());
        // Finishing locally sends 313 and adds no row until the phone's hand comes back.
        tap(R.id.but_finished);
        assertTrue(screen() instanceof StartFragment);
        assertEquals(313, read(phone).code);
        assertEquals(0, rows());

        theirs.optimize();
        // The phone returns its optimised hand with 305. The host then adds one row and sends it
        // back under 306.
        send(phone, 305, theirs.toString());
        waitFor(() -> rows() == 1);
        Commands row = read(phone);
        assertEquals(306, row.code);
        ResultList history = new Gson().fromJson(activity.getPreferences(Context.MODE_PRIVATE)
                .getString(StartFragment.RESULTHIST, null), ResultList.class);
        int[] win = history.get(0).win;
        // Seat 4 is unused and scores 0; the three playing seats, one of them the computer, sum to
        // zero.
        assertEquals(0, win[3]);
        assertEquals(0, win[0] + win[1] + win[2]);
        assertArrayEquals(win, new Gson().fromJson(row.argument, ResultList.Result.class).win);

        // Confirming the clear-history dialog on the host sends 307 to the phone.
        menu(R.id.clear_hist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(307, read(phone).code);
    }

    @Test
    public void clientFollowsItsHostThroughAGame() throws Exception {
        BluetoothSocket table = join();
        tap(R.id.fabstart);
        // A client cannot start the game itself; it only gets a toast.
        assertEquals(activity.getString(R.string.startFromHost), ShadowToast.getTextOfLatestToast());

        // The host's 301 moves the client to the score screen, the client answers 313, and the
        // next-button is hidden.
        send(table, 301, null);
        waitFor(() -> screen() instanceof StartFragment);
        assertEquals(313, read(table).code);
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        ResultList hosts = new ResultList();
        hosts.add(new ResultList.Result(5, -5, 0, 0));
        // The host's history of one row sets the first total to 5.
        send(table, 313, hosts.toString());
        waitFor(() -> rows() == 1);
        assertEquals("5", text(R.id.total_1));

        send(table, 302, null);
        waitFor(() -> screen() instanceof PrePlayFragment);
        tap(R.id.dispense);
        // A client cannot deal, but its cut at position 2 is sent to the host as the half-cut id.
        assertEquals(activity.getString(R.string.waitServer), ShadowToast.getTextOfLatestToast());
        cut(2);
        assertEquals(Integer.toString(R.id.cut_half), read(table).argument);

        // Any 13 cards will do as the hand the host deals to this client.
        Deck deck = new Deck();
        CardList mine = deck.hand(2);
        send(table, 303, mine.toString());
        waitFor(() -> screen() instanceof GamePlayFragment);
        // Finishing on the client asks first. On yes it sends 313, then 305 with its own hand.
        tap(R.id.but_finished);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(313, read(table).code);
        Commands finished = read(table);
        assertEquals(305, finished.code);
        assertEquals(mine, new Gson().fromJson(finished.argument, CardList.class));

        // A row whose first score is 2 raises the first total from 5 to 7.
        send(table, 306, new ResultList.Result(2, -1, -1, 0).toString());
        waitFor(() -> rows() == 2);
        assertEquals("7", text(R.id.total_1));

        // 307 from the host empties the client's score table.
        send(table, 307, null);
        waitFor(() -> rows() == 0);
    }
}
