/*
 * Drives one round from player setup to scores: onPreStart and onDispense lead into play,
 * onShowResult gathers finished hands, and scoreWhenComplete compares them and hands the result to
 * the score screen. The players list, the Bluetooth slots and the own pictures are static, so they
 * outlive a recreated activity and are reset only on a fresh start. Every screen change goes
 * through show, and current reads back whichever screen holds the table area. Bytes from each slot
 * reach HandleCommand through that slot's myHandler, and the host answers through broadcastCommand
 * or a slot's write.
 */
package com.beltanor.playp2p;

import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.beltanor.playp2p.bluet.BluetoothChatService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * Holds the screens in R.id.table_area and answers their callbacks: players, score table,
 * pre-play and play. Plays alone against computer seats, or hosts or joins a table of phones over
 * Bluetooth (one BluetoothChatService and one myHandler per slot).
 */
public class MainActivity extends AppCompatActivity implements
        StartFragment.OnFragmentInteractionListener, PrePlayFragment.OnFragmentInteractionListener,
        GamePlayFragment.OnFragmentInteractionListener, ynDialogFragment.ynDialogListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String PLAYERS = "players";
    private static final int SEATS = PlayerFragment.MAXCONN;
    private static final int[] HEADS = {R.drawable.head_0, R.drawable.head_1, R.drawable.head_2,
            R.drawable.head_3};
    private static final int[] PICTURES = {R.id.profile_pic, R.id.profile_pic2, R.id.profile_pic3,
            R.id.profile_pic4};
    private static final int[] LOAD_ICONS = {R.id.load_icon, R.id.load_icon2, R.id.load_icon3,
            R.id.load_icon4};
    private static final String[] BT_PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};

    /**
     * Shared with the screens through the class; seat 0 is this phone's own seat.
     */
    static final PlayerList players = new PlayerList();
    /**
     * Slot 0 listens (host) or links to the host (client); slots 1..3 carry the host's joined
     * phones.
     */
    static final BluetoothChatService[] mChatService = new BluetoothChatService[SEATS];
    static boolean audioON = true;
    private static boolean selfplay = true;
    private static boolean server = false;
    /** The own pictures by slot, loaded from their files when first asked for. */
    private static final Bitmap[] ownHeads = new Bitmap[SEATS];

    Deck currentDeck;
    final Random rnd = new Random();
    private final myHandler[] handlers = new myHandler[SEATS];
    SoundPool soundPool;
    private int[] sounds;
    /** The deal in play by seat, and the finished hands the host has so far. */
    private CardList[] dealt;
    /**
     * Filled by onShowResult for seat 0 and by command 305 for joined seats.
     */
    private final CardList[] hands = new CardList[SEATS];
    private int iconSlot;
    /**
     * A Bluetooth menu item held back until the permission answer, then replayed.
     */
    private MenuItem pendingItem;

    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);
    private final ActivityResultLauncher<String[]> askBluetooth =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    granted -> {
                        // Replays the item through the normal menu dispatch, which now finds the
                        // permissions granted and passes it on; any refusal, or no held item,
                        // shows bt_notavail instead.
                        if (pendingItem != null && !granted.containsValue(false))
                            onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, pendingItem);
                        else
                            Toast.makeText(this, R.string.bt_notavail, Toast.LENGTH_LONG).show();
                        pendingItem = null;
                    });

    public static boolean isSelfplay() { return selfplay; }

    public static void setSelfplay(boolean value) { selfplay = value; }

    public static boolean isServer() { return server; }

    public static void setIsServer(boolean value) { server = value; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            // a fresh start plays alone, with no connection left from before
            selfplay = true;
            server = false;
            for (int i = 0; i < SEATS; i++) {
                if (mChatService[i] != null) mChatService[i].stop();
                mChatService[i] = null;
            }
            Arrays.fill(ownHeads, null);
        }
        // Rebuilt on every creation; setWho tells each handler which slot it reads for
        // HandleCommand.
        for (int i = 0; i < SEATS; i++) {
            handlers[i] = new myHandler(this);
            handlers[i].setWho(i);
        }
        loadPlayers();
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        sounds = new int[]{soundPool.load(this, R.raw.shuffle, 1)};
        // After a recreation the fragment manager puts the last screen back itself.
        if (savedInstanceState == null)
            show(PlayerFragment.newInstance());
    }

    @Override
    protected void onDestroy() {
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Puts a new screen in the table area at once, so that a command that follows finds it.
     */
    private void show(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // commitAllowingStateLoss lets a command that arrives after the state is saved still
        // switch screens, at the cost of that change not being restored.
        fm.beginTransaction().replace(R.id.table_area, fragment).commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    private Fragment current() {
        return getSupportFragmentManager().findFragmentById(R.id.table_area);
    }

    private void loadPlayers() {
        // Seat entries come from the saved JSON; unreadable JSON is logged and the seats start
        // fresh.
        players.clear();
        String json = getPreferences(Context.MODE_PRIVATE).getString(PLAYERS, null);
        if (json != null) {
            try {
                PlayerList saved = new Gson().fromJson(json, PlayerList.class);
                if (saved != null) players.addAll(saved);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "saved players unreadable", e);
            }
        }
        initPlayer();
        // With nothing saved, seat 0 is named R.string.player plus " 1" and seats 1..3
        // R.string.isComputer plus " 2" to " 4".
        for (int i = 0; i < SEATS; i++)
            if (players.get(i).nick == null || players.get(i).nick.isEmpty())
                players.get(i).nick = getString(i == 0 ? R.string.player : R.string.isComputer)
                        + " " + (i + 1);
    }

    /**
     * Fills the list up to four seats; their names stay empty for PlayerFragment to fill.
     */
    void initPlayer() {
        for (int i = players.size(); i < SEATS; i++)
            players.add(new Player("", i));
    }

    void savePlayer() {
        // loadPlayers reads this back with Gson as a PlayerList.
        getPreferences(Context.MODE_PRIVATE).edit().putString(PLAYERS, players.toString()).apply();
    }

    private static File headFile(Context context, int slot) {
        return new File(context.getFilesDir(), "head" + slot + ".png");
    }

    /**
     * A built-in head for icon >= 0; for icon < 0 the picture saved for slot -icon-1, or that
     * slot's built-in head when there is none.
     */
    static Bitmap getMain_head(int icon) {
        Context context = MainApplication.getAppContext();
        if (icon < 0) {
            // Icon -1 maps to slot 0 and -4 to slot 3; -5 or lower gives a slot past the table and
            // falls to head index slot % 4.
            int slot = -icon - 1;
            if (slot < SEATS) {
                if (ownHeads[slot] == null)
                    ownHeads[slot] = BitmapFactory.decodeFile(headFile(context, slot).getPath());
                if (ownHeads[slot] != null) return ownHeads[slot];
            }
            icon = slot;
        }
        // Built-in heads are decoded anew on every call; only own pictures are cached.
        return BitmapFactory.decodeResource(context.getResources(), HEADS[icon % HEADS.length]);
    }

    private static int slotOf(int viewId, int[] ids) {
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == viewId) return i;
        // An unknown view falls back to slot 0.
        return 0;
    }

    /**
     * A load_icon button: the seat takes the next built-in head.
     */
    public void onSelectIcon(View view) {
        int slot = slotOf(view.getId(), LOAD_ICONS);
        int icon = players.get(slot).profile_icon;
        ((PlayerFragment) current()).setIcon(slot, icon < 0 ? 0 : (icon + 1) % HEADS.length);
        savePlayer();
    }

    /**
     * A seat's picture: asks for an image to crop into its own head.
     */
    public void onLoadIcon(View view) {
        // The slot is kept because the picked image arrives later, in onImagePicked.
        iconSlot = slotOf(view.getId(), PICTURES);
        pickImage.launch("image/*");
    }

    private void onImagePicked(android.net.Uri uri) {
        if (uri == null || !(current() instanceof PlayerFragment)) return;
        // Kept so that a pick that yields no head leaves the seat's icon as it was.
        int before = players.get(iconSlot).profile_icon;
        Bitmap head = ((PlayerFragment) current()).setIconUri(-iconSlot - 1, uri);
        if (head == null) {
            players.get(iconSlot).profile_icon = before;
            return;
        }
        // Cached first, so getMain_head serves the new head even if the file write below fails.
        ownHeads[iconSlot] = head;
        try (FileOutputStream out = new FileOutputStream(headFile(this, iconSlot))) {
            // PNG is lossless, so the quality 100 has no effect on the saved file.
            head.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "picture not saved", e);
        }
        savePlayer();
    }

    /**
     * The Bluetooth menu items wait for the runtime permissions (Android 12 and later).
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Stops at the first missing permission and asks for all three at once; the item is
        // reported as handled while it waits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (id == R.id.but_host || id == R.id.but_secure || id == R.id.but_discover)) {
            for (String permission : BT_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingItem = item;
                    askBluetooth.launch(BT_PERMISSIONS);
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The score table; isStart: asked here, so a host takes its clients along.
     */
    public void onToStart(boolean isStart) {
        // The host's own position goes as the sender; clients obey 301 with isStart false, so they
        // don't send it on.
        if (isStart && server) broadcastCommand(new Commands(players.get(0).position, 301, null));
        show(StartFragment.newInstance());
    }

    @Override
    public void onPreStart(boolean isStart) {
        // Same pattern with 302 for the pre-play screen.
        if (isStart && server) broadcastCommand(new Commands(players.get(0).position, 302, null));
        show(PrePlayFragment.newInstance());
    }

    private static boolean isConnected(int slot) {
        return mChatService[slot] != null
                && mChatService[slot].getState() == BluetoothChatService.STATE_CONNECTED;
    }

    /**
     * Deals 13 cards to each seat from currentDeck; a host sends each joined seat its cards.
     */
    @Override
    public void onDispense() {
        // A fresh array per deal; scoreWhenComplete sets it back to null once scored, which marks
        // that no deal is open.
        dealt = new CardList[SEATS];
        // Drops the hands of the previous round so none is scored twice.
        Arrays.fill(hands, null);
        for (int seat = 0; seat < SEATS; seat++) {
            dealt[seat] = currentDeck.hand(seat);
            // Computer seats and seats without a live link keep their cards here only;
            // scoreWhenComplete arranges them later.
            if (seat > 0 && server && players.get(seat).counted && isConnected(seat))
                mChatService[seat].write(new Commands(0, 303, dealt[seat].toString()).toBytes());
        }
        // Seat 0 is always this phone's hand.
        show(GamePlayFragment.newInstance(dealt[0].toString()));
    }

    @Override
    public Bitmap getCardBitmap(Card card) {
        // The ace of shape 4 looks up drawable card_4_1.
        int id = getResources().getIdentifier("card_" + card.getShape() + "_" + card.getNumber(),
                "drawable", getPackageName());
        return BitmapFactory.decodeResource(getResources(), id);
    }

    /**
     * A finished hand: a client hands it to the host; the host or a lone phone scores the table
     * once every counted seat's hand is in.
     */
    @Override
    public void onShowResult(CardList cardSet) {
        // A copy, so later changes to the play screen's list don't reach the scored hand; mkCopy
        // keeps the cached rule.
        CardList hand = cardSet.mkCopy();
        // Shown first so that addResult later finds the score screen in place.
        show(StartFragment.newInstance());
        // A client only sends 305 and waits for the host's 306 result.
        if (!selfplay && !server) {
            broadcastCommand(new Commands(players.get(0).position, 305, hand.toString()));
            return;
        }
        hands[0] = hand;
        scoreWhenComplete();
    }

    /**
     * Each counted seat plays every other; seats with no phone are computers, arranged with
     * CardList.optimize. Every joined phone gets the host's row as it is.
     */
    private void scoreWhenComplete() {
        // Nothing dealt yet, or own hand still missing: wait; a 305 arriving later calls this
        // again.
        if (dealt == null || hands[0] == null) return;
        for (int seat = 1; seat < SEATS; seat++)
            if (players.get(seat).counted && isConnected(seat) && hands[seat] == null) return;
        RuleSetList[] sets = new RuleSetList[SEATS];
        for (int seat = 0; seat < SEATS; seat++) {
            // Uncounted seats leave sets null and play nobody.
            if (seat > 0 && !players.get(seat).counted) continue;
            CardList hand = hands[seat];
            // No hand sent: a computer seat, or a seat whose link went before sending, plays its
            // dealt cards arranged by optimize.
            if (hand == null) {
                hand = dealt[seat];
                hand.optimize();
            }
            sets[seat] = RuleSetList.getSubSets(hand);
        }
        int[] win = new int[SEATS];
        for (int i = 0; i < SEATS; i++)
            for (int j = i + 1; j < SEATS; j++)
                if (sets[i] != null && sets[j] != null) {
                    // Zero-sum: with seats 0 and 1 only and a score of 3, win becomes 3, -3, 0, 0.
                    int score = sets[i].compareFull(sets[j]);
                    win[i] += score;
                    win[j] -= score;
                }
        ResultList.Result result = new ResultList.Result(win[0], win[1], win[2], win[3]);
        for (int seat = 1; seat < SEATS; seat++)
            if (hands[seat] != null && isConnected(seat))
                mChatService[seat].write(new Commands(0, 306, result.toString()).toBytes());
        // Cleared before showing the result, so a repeated or late 305 stops at the first check
        // and can't score the round again.
        dealt = null;
        addResult(result);
    }

    private void addResult(ResultList.Result result) {
        // A client may be on any screen when 306 arrives.
        if (!(current() instanceof StartFragment)) show(StartFragment.newInstance());
        ((StartFragment) current()).addResult(result);
    }

    @Override
    public void onDialogPositiveClick() {
        // Yes in the dialog closes off the hand in play, when the play screen is showing.
        if (current() instanceof GamePlayFragment) ((GamePlayFragment) current()).closeOff();
    }

    /**
     * 0: the shuffle.
     */
    void playSound(int which) {
        // Full volume on both sides, priority 0, no loop, normal rate.
        soundPool.play(sounds[which], 1, 1, 0, 0, 1);
    }

    Handler getFirstHandle() {
        return handlers[0];
    }

    /**
     * A host sends to every joined phone, a client to its host.
     */
    void broadcastCommand(Commands command) {
        byte[] bytes = command.toBytes();
        // The host writes to slots 1..3; write does nothing on a slot that isn't connected.
        if (server) {
            for (int slot = 1; slot < SEATS; slot++)
                if (mChatService[slot] != null) mChatService[slot].write(bytes);
        } else if (mChatService[0] != null) {
            mChatService[0].write(bytes);
        }
    }

    /**
     * A connection accepted by the host's slot 0 takes the first free slot 1..3; false when the
     * table is full.
     */
    public boolean onAccept(BluetoothSocket socket) {
        // Runs on the accepting thread; the lock makes finding and taking a free slot one step.
        synchronized (mChatService) {
            for (int slot = 1; slot < SEATS; slot++) {
                if (mChatService[slot] == null) {
                    // The slot's own handler, so its bytes reach HandleCommand with that slot as
                    // who.
                    mChatService[slot] = new BluetoothChatService(this, handlers[slot]);
                    mChatService[slot].connected(socket, socket.getRemoteDevice());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One whole command from the phone in slot who (codes in README).
     */
    void HandleCommand(int who, String message) {
        Commands command;
        try {
            // fromJson returns null for empty input, caught below.
            command = new Gson().fromJson(message, Commands.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "unreadable command " + message, e);
            return;
        }
        if (command == null) return;
        Gson gson = new Gson();
        Fragment fragment = current();
        // Clients obey the screen and result codes from the host; the host takes 304 cuts and 305
        // hands. 304 animates the cut on either side.
        switch (command.code) {
            case 301:
                if (!server) onToStart(false);
                break;
            case 302:
                if (!server) onPreStart(false);
                break;
            case 303:
                if (!server) show(GamePlayFragment.newInstance(command.argument));
                break;
            case 304:
                int id = Integer.parseInt(command.argument);
                // Only the host's deck is dealt from, so only it is cut.
                if (server && currentDeck != null) currentDeck.cut(id);
                if (fragment instanceof PrePlayFragment) ((PrePlayFragment) fragment).anim_cut(id);
                break;
            case 305:
                if (server && who > 0) {
                    // Stored by the receiving slot, not by the sender field of the command.
                    hands[who] = gson.fromJson(command.argument, CardList.class);
                    scoreWhenComplete();
                }
                break;
            case 306:
                if (!server) addResult(gson.fromJson(command.argument, ResultList.Result.class));
                break;
            case 307:
                if (server) break;
                // Without the score screen, the stored history under RESULTHIST is emptied
                // instead.
                if (fragment instanceof StartFragment)
                    ((StartFragment) fragment).clear_result();
                else
                    getPreferences(Context.MODE_PRIVATE).edit()
                            .putString(StartFragment.RESULTHIST, "").apply();
                break;
            case 313:
                if (!server && fragment instanceof StartFragment)
                    ((StartFragment) fragment).overwrite_result(command.argument);
                break;
            default:
                Log.e(TAG, "unknown command " + command.code);
        }
    }
}
