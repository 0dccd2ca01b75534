/*
 * Shows the table before the deal: the icons and nicks of seats 1 to 3, a deck image, and cut and
 * dispense buttons. Creating the view puts a freshly shuffled Deck on the host activity, and the
 * first onStart plays an eight-step shuffle animation through a main-looper Handler. A cut picked
 * from the popup menu cuts the activity's deck, is sent to the other devices as command 304 in
 * network games, and plays one cut animation. Dispense, allowed only to the server or in
 * self-play, removes this fragment and calls the activity's onDispense. onAttach must run before
 * the view callbacks, which reach the activity through mActivity.
 */
package com.beltanor.playp2p;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

public class PrePlayFragment extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the host activity. onDispense is called only after this fragment has removed
     * itself and popped the back stack.
     */
    interface OnFragmentInteractionListener {
        void onDispense();
    }

    /**
     * Milliseconds used both as each animation's duration and as the repost delay, so each shuffle
     * step starts just as the previous one ends.
     */
    private final static int ANIM_TIME=70;

    /**
     * Held weakly so callbacks can tell when the activity is gone; most uses check get() for null
     * first.
     */
    private WeakReference<MainActivity> mActivity;
    private OnFragmentInteractionListener mListener;

    private ImageView imageView;
    /**
     * Created on the first onStart. While it is null, anim_cut posts nothing, and onStart takes
     * null to mean the opening shuffle has not run yet.
     */
    private Handler handler=null;
    /**
     * Shared seat list. onCreateView reads seats 1 to 3, so it must hold at least four players.
     */
    private final PlayerList players = MainActivity.players;

    /**
     * Plays up to count animation steps on imageV. Mode 0 alternates shuffle_left and
     * shuffle_right and reposts itself; any other mode plays the cut animation once and does not
     * repost.
     */
    private class Starter implements Runnable{
        private final int mode;
        private int count;
        private final ImageView imageV;
        Starter(ImageView imageV, int mode, int counts){
            this.mode=mode;
            this.count=counts;
            this.imageV=imageV;
        }
        @Override
        public void run(){
            // The count is decremented before the test. With counts 8, the runs see 7 down to 0
            // and play eight animations, and the ninth run sees -1 and stops. Count 7 is odd, so
            // the first step is shuffle_right, then shuffle_left, alternating.
            if(--count>=0) {
                int rid;
                if (mode == 0) {
                    if(count%2 ==0) rid = R.anim.shuffle_left; else rid = R.anim.shuffle_right;
                } else {
                    rid = R.anim.cut;
                }
                // If the activity is gone, the animation is skipped, but a mode 0 runner still
                // reposts until its count runs out.
                if(mActivity.get()!=null) {
                    Animation animation = AnimationUtils.loadAnimation(mActivity.get(), rid);
                    animation.setDuration(ANIM_TIME);
                    imageV.startAnimation(animation);
                }
                if(mode==0) handler.postDelayed(this, ANIM_TIME);
            }
        }
    }

    public PrePlayFragment(){}

    static PrePlayFragment newInstance(){return new PrePlayFragment();}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity comes from getActivity rather than from context. Casting it to
        // MainActivity, and below to OnFragmentInteractionListener, throws ClassCastException if
        // it is not one.
        mActivity = new WeakReference<>((MainActivity) getActivity());
        if (getActivity() == null) throw new RuntimeException("Caller must implement OnFragmentInteractionListener");

        mListener = (OnFragmentInteractionListener) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu){
        super.onPrepareOptionsMenu(menu);
        // Hides the activity's clear_hist menu entry while this fragment is shown; findItem
        // returns null when the menu has no such entry.
        MenuItem menuItem=menu.findItem(R.id.clear_hist);
        if(menuItem!=null) menuItem.setVisible(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // The buttons are found through the activity's view hierarchy rather than through the view
        // argument, and both are routed to onClick.
        if(mActivity.get()!=null) {
            mActivity.get().findViewById(R.id.cut_deck).setOnClickListener(this);
            mActivity.get().findViewById(R.id.dispense).setOnClickListener(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        MainActivity main_activity=mActivity.get();
        ViewGroup view1 = (ViewGroup) inflater.inflate(R.layout.fragment_pre_play, container, false);
        if(main_activity != null) {
            // Each time the view is created, a new Deck replaces currentDeck and is shuffled with
            // the activity's random source; later cuts apply to this deck.
            main_activity.setTitle(R.string.gameroom);
            main_activity.currentDeck=new Deck();
            main_activity.currentDeck.shuffle(main_activity.rnd);
        }
        // imageView is reused as a scratch variable for the three profile pictures. Its final
        // value, display_deck, is the view the Starter animates.
        imageView = view1.findViewById(R.id.profile_pic2);
        imageView.setImageBitmap(MainActivity.getMain_head(players.get(1).profile_icon));
        ((TextView)view1.findViewById(R.id.name_2)).setText(players.get(1).nick);
        imageView = view1.findViewById(R.id.profile_pic3);
        imageView.setImageBitmap(MainActivity.getMain_head(players.get(2).profile_icon));
        ((TextView)view1.findViewById(R.id.name_3)).setText(players.get(2).nick);
        imageView = view1.findViewById(R.id.profile_pic4);
        imageView.setImageBitmap(MainActivity.getMain_head(players.get(3).profile_icon));
        ((TextView)view1.findViewById(R.id.name_4)).setText(players.get(3).nick);

        imageView=view1.findViewById(R.id.display_deck);
        final Button dispense=view1.findViewById(R.id.dispense);
        // Only the server or a self-play game may deal, so a network client gets an invisible
        // Dispense button; onClick checks the same condition again.
        if(!MainActivity.isSelfplay() && !MainActivity.isServer()){//隐藏发牌按钮
            dispense.setVisibility(View.INVISIBLE);
        }
        return view1;
    }

    @Override
    public void onStart(){
        super.onStart();
        //开桌洗牌
        if(handler==null){
            handler=new Handler(Looper.getMainLooper());
            handler.postDelayed(new Starter(imageView,0,8), ANIM_TIME);
            if(MainActivity.audioON) mActivity.get().playSound(0);
        }
    }

    /**
     * id is the chosen menu item id and becomes the Starter mode, so any accepted id selects the
     * single cut animation. Ids 0 and R.id.none, and calls made before onStart has created the
     * handler, play nothing.
     */
    void anim_cut(int id){
        if(id !=0 && id != R.id.none) {
            if(handler!=null && imageView!=null) handler.postDelayed(new Starter(imageView, id, 2), ANIM_TIME);
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.cut_deck) {
            if(mActivity.get()!=null) {
                PopupMenu pop = new PopupMenu(mActivity.get(), view);
                pop.getMenuInflater().inflate(R.menu.pop_cut, pop.getMenu());
                pop.setOnMenuItemClickListener(item -> {
                    // Only positive item ids act. The local deck is cut first, and the same id is
                    // then sent so the other devices can cut theirs the same way.
                    if (item.getItemId() > 0 && mActivity.get()!=null) {
                        mActivity.get().currentDeck.cut(item.getItemId());
                        if (!MainActivity.isSelfplay()) {
                            // Command 304 carries the cut item id as text, tagged with player 0's
                            // position.
                            Commands cmd = new Commands(players.get(0).position, 304, Integer.toString(item.getItemId()));
                            // The server broadcasts the command; a client writes it only to the
                            // connection at mChatService[0].
                            if(MainActivity.isServer()){
                                mActivity.get().broadcastCommand(cmd);
                            }else{
                                MainActivity.mChatService[0].write(cmd.toBytes());
                            }
                        }
                        anim_cut(item.getItemId());
                    }
                    return true;
                });
                pop.show();
            }
        } else if (i == R.id.dispense) {
            if(mActivity.get()!=null) {
                if(!MainActivity.isSelfplay() && !MainActivity.isServer()){
                    Toast.makeText(mActivity.get(), R.string.waitServer,Toast.LENGTH_SHORT).show();
                }else {
                    FragmentManager fm = mActivity.get().getSupportFragmentManager();
                    // The fragment is removed and the back stack popped before onDispense runs.
                    // commitAllowingStateLoss lets the removal go through even after state has
                    // been saved.
                    fm.beginTransaction().remove(this).commitAllowingStateLoss();
                    fm.popBackStack();
                    if (mListener != null) {
                        mListener.onDispense();
                    } else {
                        Toast.makeText(mActivity.get(), R.string.unexpected, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

}
