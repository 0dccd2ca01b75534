/*
 * Shows up to four player slots, each with an avatar, a nickname field, a connection status and
 * (except slot 0) a "counted" checkbox. The player list and the Bluetooth chat service array are
 * MainActivity's static fields, so the activity and this fragment share the same state. onCreate
 * allocates the per-slot view arrays and onCreateView binds and fills them, then schedules
 * refreshImages, which slides the avatars in one per second. The menu picks client or host mode:
 * setup_blue gets the adapter, asks for Bluetooth to be enabled and starts the slot-0 service, and
 * in client mode the device picker's result reaches connectDevice. Nickname edits are saved
 * through MainActivity.savePlayer, and updatePlayers fills blank nicknames before a game starts.
 */
package com.beltanor.playp2p;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.beltanor.playp2p.bluet.BluetoothChatService;
import com.beltanor.playp2p.bluet.DeviceListActivity;

import java.io.IOException;

public class PlayerFragment extends Fragment {

    private static final String TAG = PlayerFragment.class.getCanonicalName();
    /**
     * MAXCONN sizes every per-slot array and bounds every slot loop; slot 0 is the local player
     * and also holds the one chat service that setup_blue and connectDevice create.
     */
    static final int SERVERSOCKET=0, MAXCONN=4;
    /**
     * Passed as EXTRA_DISCOVERABLE_DURATION, which Android reads in seconds, so a discoverability
     * request asks for two minutes.
     */
    private static final int BTDISTIMEOUT = 120;

    private FragmentActivity mActivity;
    // buttons and images
    private ImageView[] mImage;
    private EditText[] mNickName;
    private TextView[] mStatus;
    private CheckBox[] mSwitch;
    private SwipeRefreshLayout swipeRefreshLayout;

    // Bluetooth stuff
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Both references alias MainActivity's static objects, so writes here to nick, counted,
     * profile_icon or a service slot are seen by the activity and outlive this fragment.
     */
    private final PlayerList players;
    private final BluetoothChatService[] mChatService;

    static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    /**
     * Fragments need a public no-argument constructor for recreation; each new instance binds to
     * the same shared player list and service array.
     */
    public PlayerFragment() {
        players = MainActivity.players;
        mChatService = MainActivity.mChatService;
    }

    /**
     * refresh the views of one player
     */

    void refreshPlayer(int which) {
        // Copies the stored nickname, icon and counted flag back into the slot's views; setText
        // fires myTextWatcher, which skips saving because the text equals the stored nick.
        mNickName[which].setText(players.get(which).nick);
        mImage[which].setImageBitmap(MainActivity.getMain_head(players.get(which).profile_icon));
        // don't check for myself!
        if (which!=0)
            mSwitch[which].setChecked(players.get(which).counted);
    }
    /**
     * Resets each avatar to its player's icon and hides it, then restarts the slide-in sequence
     * from slot 0.
     */
    void refreshImages() {
        if (mImage !=null)
            for (int i=0; i<MAXCONN; i++)
                if (mImage[i] !=null) {
                    mImage[i].setImageBitmap(MainActivity.getMain_head(players.get(i).profile_icon));
                    mImage[i].setVisibility(View.INVISIBLE);
                }
        counter =0; // for icon animation
        // Runs the first step at once, so slot 0 appears immediately and slots 1, 2 and 3 follow
        // at 1, 2 and 3 seconds.
        runnable.run();
    }

    void setIcon(int player,int icon) {
        // Stores the chosen built-in icon index in the shared list before redrawing, so savePlayer
        // persists it.
        players.get(player).profile_icon = icon;
        mImage[player].setImageBitmap(MainActivity.getMain_head(icon));
        mImage[player].invalidate();
    }

    Bitmap setIconUri(int action, Uri icon) {
        // The action encodes the slot as a negative number: -1 gives player 0 and -4 gives player
        // 3. The negative value itself is stored as profile_icon, before decoding, so it stays set
        // even when null is returned.
        int player = -action-1;
        players.get(player).profile_icon = action;

        Bitmap bcopy = null;
        try {
            Bitmap bmp;
            // MediaStore.getBitmap is used below API 28, where ImageDecoder does not exist.
            if (Build.VERSION.SDK_INT < 28) {
                bmp = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), icon);
            } else {
                final ImageDecoder.Source source = ImageDecoder.createSource(mActivity.getContentResolver(), icon);
                bmp = ImageDecoder.decodeBitmap(source);
            }
            if (bmp != null) {
                // first scale the picture maintaining aspect ratio
                if (bmp.getWidth() > bmp.getHeight()) { // height the small side
                    if (bmp.getHeight() > 280) {
                        float div = 280 / (float) bmp.getHeight();
                        bmp = Bitmap.createScaledBitmap(bmp, (int) (div * bmp.getWidth()),
                                280, false);
                    }
                } else { // width is the small side
                    if (bmp.getWidth() > 280) {
                        float div = 280 / (float) bmp.getWidth();
                        bmp = Bitmap.createScaledBitmap(bmp, 280,
                                (int) (div * bmp.getHeight()), false);
                    }
                }
            }
            if (bmp == null) return null;

            // Crops the top-left 280x280 square, so 500x280 keeps its left 280 columns; any
            // picture whose shorter side was under 280 fails this test, shows the size toast and
            // returns null.
            if (bmp.getWidth() >= 280 && bmp.getHeight() >= 280) {
                bcopy = Bitmap.createBitmap(bmp, 0, 0,
                        280, 280);
                if (bcopy != null) {
                    mImage[player].setImageBitmap(bcopy);
                    mImage[player].invalidate();
                }
            } else {
                Toast.makeText(mActivity, R.string.image_size, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // Returns the cropped bitmap for the caller to keep, or null on decode failure, an
        // exception, or a too-small picture.
        return bcopy;
    }

    /**
     * Bound to the main looper, so every animation step touches the views on the UI thread.
     */
    private final Handler anim_handler = new Handler(Looper.getMainLooper());
    /**
     * Index of the next slot to reveal; refreshImages resets it to 0 and each step increments it.
     */
    private int counter;
    final private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (counter < MAXCONN) {
                float startX = 0, startY = 0;
                ImageView image = mImage[counter];
                // Start offsets are multiples of the image's own size (RELATIVE_TO_SELF); slot 1,
                // for example, starts four widths right and two heights down, then slides to its
                // layout position in 1000 ms.
                switch (counter) {
                    case 1:
                        startX = 4; startY = 2;
                        break;
                    case 2:
                        startX = 2; startY = -2;
                        break;
                    case 3:
                        startX=-0.5f; startY=0;
                        break;
                    case 0:
                        startX=2; startY=6;
                        break;
                }

                TranslateAnimation trans = new TranslateAnimation (
                        Animation.RELATIVE_TO_SELF, startX,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, startY,
                        Animation.RELATIVE_TO_SELF, 0);
                trans.setDuration(1000);
                // No fill-after is needed because the animation ends at the view's real position.
                trans.setFillAfter(false);

                AnimationSet animation = new AnimationSet(true);
                animation.addAnimation(trans);

                // Raises the image above its siblings so it is drawn over them while it slides
                // across.
                image.bringToFront();
                image.startAnimation(animation);

                // refreshImages hid the image, so it becomes visible only as its own slide begins.
                mImage[counter].setVisibility(View.VISIBLE);
                counter++;

                // Schedules the next slot one second later; once counter reaches MAXCONN the chain
                // stops.
                anim_handler.postDelayed(this, 1000);
            }
        }
    };


    // result of the request to enable bluetooth
    final ActivityResultLauncher<Intent> mEnable_BT =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // On success setup_blue runs again, now finds the adapter enabled and starts the slot-0
        // service; a refusal switches the game to self-play instead.
        if (result.getResultCode() == Activity.RESULT_OK) {
            setup_blue();
        } else {
            // User did not enable Bluetooth or an error occurred
            Log.d(TAG, "BT not enabled");
            Toast.makeText(mActivity, R.string.bt_not_enabled_leaving,
                    Toast.LENGTH_SHORT).show();
            MainActivity.setSelfplay(true);
        }
    });
    // This is for the result of the DeviceListActivity
    final ActivityResultLauncher<Intent> mConnect_Dev =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Only a successful pick that carries data is passed on; connectDevice reads the device
        // address from its extras.
        if (result.getResultCode() == Activity.RESULT_OK &&
                result.getData() != null) {
            // Get the device MAC address
            connectDevice(result.getData());
        }
    });

    /**
     * The first onCreateView waits 1000 ms before starting the avatar animation; afterwards it is
     * set to 1 ms, so later view recreations start it almost at once.
     */
    long delay = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allocated once per fragment instance, before onCreateView fills them; mImage is
        // allocated in onCreateView instead.
        mStatus = new TextView[MAXCONN];
        mNickName = new EditText[MAXCONN];
        mSwitch = new CheckBox[MAXCONN];
    }

    // add menu button to get bluetooth dialog and choose image
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.player_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.but_secure) {
            // Client mode is refused while this device is host.
            if (!MainActivity.isServer()) {
                MainActivity.setIsServer(false);
                MainActivity.setSelfplay(false);
                // setup_blue also returns true after it has only launched the enable request, so
                // the device list opens in that case too.
                if (setup_blue()) {
                    // Launch the DeviceListActivity to see devices and do scan
                    Intent serverIntent = new Intent(mActivity, DeviceListActivity.class);
                    mConnect_Dev.launch(serverIntent);
                }
            } else {
                Toast.makeText(mActivity, R.string.disableInHost, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.but_host) {
            // this can change elsewhere, so check always
            MainActivity.setIsServer(true);
            // Host mode is set on every selection because another screen may have changed it.
            MainActivity.setSelfplay(false);
            if (setup_blue()) {
                // Ensure this device is discoverable by others
                if (ensureDiscoverable()) {
                    // clean up list for being "counted"
                    for (int i = 1; i < MAXCONN; i++)
                        if (i < players.size())
                            if (mChatService[i] == null) {
                                // Slots 1–3 that exist in the list but have no chat service are
                                // unchecked, so only connected players stay counted.
                                players.get(i).counted = false;
                                refreshPlayer(i);
                            }
                }
            }
        } else if (id == R.id.but_discover) {
            // Returns false only when the discoverability request hit a SecurityException.
            return ensureDiscoverable();
        } else if (id == R.id.but_clear) {
            // Every service is stopped and dropped before the list is cleared, and each status
            // line is emptied.
            for (int i = 0; i < MAXCONN; i++) {
                if (mChatService[i] != null) {
                    mChatService[i].stop();
                    mChatService[i] = null;
                }
                setStatus(i, "");
            }
            // The shared list is emptied and rebuilt by initPlayer, and the stored result history
            // is blanked.
            players.clear();
            ((MainActivity) mActivity).initPlayer();
            mActivity.getPreferences(Context.MODE_PRIVATE).edit().putString(
                    StartFragment.RESULTHIST, "").apply();
            // Passing false keeps the nicknames initPlayer produced and only fills in the blank
            // ones.
            updatePlayers(false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    void setStatus(int position, CharSequence status) {
        // for some reason mStaus was not set
        if (mStatus != null) {
            mStatus[position].setText(status);
            mStatus[position].invalidate();
        }
    }

    void setStatus(int position, @StringRes int resid, CharSequence name) {
        // for some reason mStaus was not set
        if (mStatus != null && resid != 0) {
            mStatus[position].setText(getString(resid, name));
            mStatus[position].invalidate();
        }
    }

    void setStatus(int position, @StringRes int resid) {
        if (mStatus != null && resid != 0) {
            mStatus[position].setText(getString(resid));
            mStatus[position].invalidate();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_player, container, false);
        setHasOptionsMenu(true);

        // headline stuff
        if (mImage== null || mImage.length != MAXCONN)
            mImage = new ImageView[MAXCONN];
        mImage[0] = root.findViewById(R.id.profile_pic);
        mStatus[0] = root.findViewById(R.id.conn1_status);
        mStatus[1] = root.findViewById(R.id.conn2_status);
        mStatus[2] = root.findViewById(R.id.conn3_status);
        mStatus[3] = root.findViewById(R.id.conn4_status);
        for (int i=0; i<MAXCONN; i++) {
            if (mChatService[i] != null) {
                // Restores each slot's status from its live service state and device name; slots
                // without a service get their text cleared.
                setStatus(i, BluetoothChatService.state_text(i, mChatService[i].getState()),
                        mChatService[i].deviceName);
            } else setStatus(i, null);
        }
        mNickName[0] = root.findViewById(R.id.nickName);
        mNickName[1] = root.findViewById(R.id.nickName2);
        mNickName[2] = root.findViewById(R.id.nickName3);
        mNickName[3] = root.findViewById(R.id.nickName4);
        for (int i=0; i<MAXCONN; i++) {
            // Expects the player list to hold at least MAXCONN entries. The watcher is added after
            // setText, so the initial fill does not trigger a save.
            mNickName[i].setText(players.get(i).nick);
            mNickName[i].addTextChangedListener(new myTextWatcher(i));
        }
        // There is no checkbox for slot 0, the local player, which is why refreshPlayer skips that
        // slot.
        mSwitch[1] = root.findViewById(R.id.player2);
        mSwitch[1].setChecked(players.get(1).counted);
        mSwitch[1].setOnCheckedChangeListener((buttonView, isChecked) ->
                players.get(1).counted = isChecked);
        mSwitch[2] = root.findViewById(R.id.player3);
        mSwitch[2].setChecked(players.get(2).counted);
        mSwitch[2].setOnCheckedChangeListener((buttonView, isChecked) ->
                players.get(2).counted = isChecked);
        mSwitch[3] = root.findViewById(R.id.player4);
        mSwitch[3].setChecked(players.get(3).counted);
        mSwitch[3].setOnCheckedChangeListener((buttonView, isChecked) ->
                players.get(3).counted = isChecked);

        mImage[1] = root.findViewById(R.id.profile_pic2);
        mImage[2] = root.findViewById(R.id.profile_pic3);
        mImage[3] = root.findViewById(R.id.profile_pic4);
        Button[] but = new Button[MAXCONN];
        but[0] = root.findViewById(R.id.load_icon);
        but[1] = root.findViewById(R.id.load_icon2);
        but[2] = root.findViewById(R.id.load_icon3);
        but[3] = root.findViewById(R.id.load_icon4);

        // The activity is captured once; an avatar click goes to onLoadIcon and a button click
        // goes to onSelectIcon, each given the clicked view.
        MainActivity main = (MainActivity) getActivity();
        for (int i=0; i< MAXCONN; i++) {
            mImage[i].setOnClickListener(imageView -> {
                if (main != null)
                    main.onLoadIcon(imageView);
            });
            but[i].setOnClickListener(imageView -> {
                if (main != null)
                    main.onSelectIcon(imageView);
            });
        }

        swipeRefreshLayout = root.findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refreshImages();
            // Without this call the refresh spinner would keep spinning after the animation has
            // been restarted.
            swipeRefreshLayout.setRefreshing(false);      // This is important.
        });


        FloatingActionButton fabstart = root.findViewById(R.id.fabstart);
        fabstart.setOnClickListener(view -> { // start
            // Copies the typed nicknames into the list and fills any blanks before starting; a
            // client gets a toast because only self-play or the host may start.
            updatePlayers(true);
            if (!MainActivity.isSelfplay() && !MainActivity.isServer()) {
                Toast.makeText(mActivity, R.string.startFromHost, Toast.LENGTH_SHORT).show();
            } else
                ((MainActivity) mActivity).onToStart(true);
        });
        // to be sure UI is build up show it at the end
        new Handler().postDelayed(this::refreshImages, delay);
        delay = 1;

        return root;
    }

    /**
     * Each watcher is bound to one slot index, so an edit updates only that player's nick.
     */
    private class myTextWatcher implements TextWatcher {
        private final int pos;
        myTextWatcher (int pos) {
            this.pos = pos;
        }
        @Override
        public void afterTextChanged(Editable s) {
            // just to cancel double save on start
            if (!s.toString().equals(players.get(pos).nick)) {
                players.get(pos).nick = s.toString();
                ((MainActivity) mActivity).savePlayer();
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    private void updatePlayers(boolean fromUI) {
        boolean changed = false;
        for (int i=0; i<MAXCONN; i++) {
            // With fromUI the field text overwrites the stored nick; without it only the stored
            // values are checked.
            if (fromUI) players.get(i).nick = mNickName[i].getText().toString();
            if (players.get(i).nick == null || players.get(i).nick.length() == 0) {
                // Blank names get a default, such as the "player" string plus " 1" for slot 0 or
                // the "isComputer" string plus " 3" for slot 2.
                players.get(i).nick = (i==0 ? getString(R.string.player) :
                        getString(R.string.isComputer)) + " " + (i + 1);
                refreshPlayer(i);
                changed = true;
            }
        }
        // Saves once after the loop, and only if some name was filled in.
        if (changed) ((MainActivity) mActivity).savePlayer();
    }
    private void connectDevice(Intent data) {
        // Get the device MAC address
        if (data.getExtras() == null) {
            return;
        }
        // The address comes from the "device_address" extra returned by DeviceListActivity.
        String address = data.getExtras()
                .getString("device_address");
        // Get the BluetoothDevice object
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and a null
            // adapter gives a NullPointerException; both are only logged.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Attempt to connect to the device
            if (mChatService[0] == null) {
                // The slot-0 service is created and started first if missing, and it is built with
                // MainActivity's first handler.
                mChatService[0] = new BluetoothChatService((MainActivity) mActivity,
                        ((MainActivity) mActivity).getFirstHandle());
                mChatService[0].start();
            }
            mChatService[0].connect(device);
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, getString(R.string.ms_invalidaddr) + address);
        }
    }

    // get bluetooth permission and start bluetooth service
    private boolean setup_blue() {
        // for first client create a bluetoothService (and pair with it)
        if (mBluetoothAdapter == null) {
            // On first use the default adapter is fetched and discoverability is requested right
            // away; on a SecurityException the adapter is reset to null, so the next call retries.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!ensureDiscoverable()) {
                // bluetooth permission is already an issue. Just leave it
                mBluetoothAdapter = null;
                return false;
            }
        }
        // Also catches devices without Bluetooth, where getDefaultAdapter returns null;
        // ensureDiscoverable returns true for a null adapter, so that case reaches this check.
        if (mBluetoothAdapter == null) {
            Toast.makeText(mActivity, R.string.bt_notavail, Toast.LENGTH_LONG).show();
            return false;
        }
        // if it is not enabled, mEnable_BT handles the result of the request
        try {
            // If Bluetooth is off, only the enable request is sent; mEnable_BT calls this method
            // again once the user answers.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mEnable_BT.launch(enableIntent);
            } else {
                // A service is created if none exists and restarted only when it is in STATE_NONE,
                // so a running or connected one is left alone.
                if (mChatService[0] == null) {
                    mChatService[0] = new BluetoothChatService((MainActivity) mActivity,
                            ((MainActivity) mActivity).getFirstHandle());
                    mChatService[0].start();
                    if (MainActivity.isServer()) setStatus(0, R.string.wait_connect);
                    else setStatus(0, R.string.scanning);
                } else if (mChatService[0].getState() == BluetoothChatService.STATE_NONE) {
                    // Only if the state is 0 (none), do we know that we haven't started already
                    // Start the Bluetooth chat services
                    mChatService[0].start();
                    if (MainActivity.isServer()) setStatus(0, R.string.wait_connect);
                    else setStatus(0, R.string.scanning);
                }
            }
        } catch (Exception e) {
            // permission not granted during runtime
            Toast.makeText(mActivity, R.string.bt_notavail, Toast.LENGTH_LONG).show();
            // Any exception, for example a runtime permission refusal, is reported as Bluetooth
            // being unavailable.
            return false;
        }
        return true;
    }

    /**
     * The request is sent only when the adapter is not already connectable and discoverable. It is
     * fire-and-forget, since startActivity gives no result, so it returns true unless a
     * SecurityException occurs.
     */
    public boolean ensureDiscoverable() {
        if (mBluetoothAdapter != null) try {
            if (mBluetoothAdapter.getScanMode() !=
                    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                Intent discoverableIntent =
                        new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                        BTDISTIMEOUT);
                startActivity(discoverableIntent);
            }
        } catch (SecurityException e) {
            Toast.makeText(mActivity, R.string.bt_notavail, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Cached for toasts, intents and the MainActivity casts used throughout, which require the
        // host activity to be a MainActivity.
        mActivity = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        // setup_blue() will then be called from the result callback
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mEnable_BT.launch(enableIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // just to be sure on exit
        ((MainActivity) mActivity).savePlayer();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Outside self-play, every existing service in STATE_NONE is restarted, for example after
        // returning from the enable dialog.
        if (!MainActivity.isSelfplay())
            // Performing this check in onResume() covers the case in which BT was
            // not enabled during onStart(), so we were paused to enable it...
            // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
            for (BluetoothChatService service : mChatService) {
                if (service != null) {
                    if (service.getState() == BluetoothChatService.STATE_NONE) {
                        service.start();
                    }
                }
            }
    }
}
