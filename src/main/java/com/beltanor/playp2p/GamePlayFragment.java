/*
 * Shows a dealt hand of thirteen cards as face-down image views and lets the player flip a card by
 * tapping it, or swap two face-up cards by tapping one and then the other. The sort,
 * sort-by-shape, optimize and finish buttons live in the host activity's layout. The hand arrives
 * as a JSON string in the arguments and is copied in onCreate into a static CardList, which every
 * tap and button then changes before bitmaps and the rule-code label are redrawn. onAttach must
 * run before onCreateView, onViewCreated and onStart, because it sets mActivity and mListener.
 * Optimizing works on a copy on a worker thread, and the result is copied back on the main thread.
 */
package com.beltanor.playp2p;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A simple {@link Fragment} subclass.
 *
 * Use the {@link GamePlayFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class GamePlayFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = GamePlayFragment.class.getName();
    /**
     * Number of card slots; it sizes mImageDeck and mode and bounds every per-card loop.
     */
    private static final int MAXCARDS = 13;
    /**
     * Bundle key under which newInstance stores the JSON hand.
     */
    private static final String ARG_CARDSTRING = "param1";

    /**
     * Static, so a single list is shared by all instances of this fragment; it is final, so each
     * onCreate copies a new hand into it.
     */
    private static final CardList cards = new CardList();

    /**
     * Face state per slot, indexed by the same slot number stored in each view's tag; new arrays
     * start at 0, face-down.
     */
    private int[] mode; // 0: initial, 1 turned
    /**
     * Slot of the first face-up card tapped for a swap, or -1 while no swap is pending.
     */
    private int clicked;
    /**
     * Set by any card tap and by sort or style; the finish button reads it to decide whether to
     * ask for confirmation.
     */
    private boolean touched;

    private OnFragmentInteractionListener mListener;
    private String cardString;
    private FragmentActivity mActivity;

    /**
     * Card views in the layout's child order, so index, tag and position in cards all agree.
     */
    private ImageView[] mImageDeck;
    private TextView my_set;

    public GamePlayFragment() {
        // Required empty public constructor
    }

    /**
     * The hand travels in the arguments Bundle, which the framework restores when it recreates the
     * fragment.
     */
    static GamePlayFragment newInstance(String cardString) {
        GamePlayFragment fragment = new GamePlayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CARDSTRING, cardString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onPrepareOptionsMenu is called for this fragment.
        this.setHasOptionsMenu(true);

        if (getArguments() != null) {
            cardString = getArguments().getString(ARG_CARDSTRING);
        }

        // Initialize class to cater for new deals from main activity.
        Gson gson = new Gson();
        CardList incoming =  gson.fromJson(cardString, CardList.class);
        // cards is final, so the parsed hand is copied into it rather than assigned.
        cards.copy(incoming);
        mImageDeck = new ImageView[MAXCARDS];
        mode = new int[MAXCARDS];
        clicked = -1;
        touched = false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Do not show clear history option
        MenuItem item = menu.findItem(R.id.clear_hist);
        // The menu may lack this item, so it is only hidden when found.
        if ( item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The buttons are looked up in the activity's view tree, not in the fragment's view, so
        // mActivity must already be set by onAttach.
        View button = mActivity.findViewById(R.id.but_sort);
        button.setOnClickListener(this);
        button = mActivity.findViewById(R.id.but_style);
        button.setOnClickListener(this);
        button = mActivity.findViewById(R.id.but_optimize);
        button.setOnClickListener(this);
        button = mActivity.findViewById(R.id.but_finished);
        button.setOnClickListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_game_play, container, false);
        my_set = v.findViewById(R.id.my_set);

        if (getActivity() != null) {
            if (getActivity().getWindowManager() != null) {
                int dispWidth, dispHeight;

                // API 30 and above subtract system bar insets from the window bounds; older
                // versions use the display size as reported.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    WindowMetrics windowMetrics = getActivity().getWindowManager().getCurrentWindowMetrics();
                    Insets insets = windowMetrics.getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    dispWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                    dispHeight = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                }
                else {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    dispWidth = size.x;
                    dispHeight = size.y;
                }

                // Adaptive sizing - create the screen elements based on minimum height, width
                FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.result_layout,
                        v.findViewById(R.id.frame1));
                RelativeLayout myLayout = layout.findViewById(R.id.f_layout);

                // row11 serves as the reference card whose layout size is checked against the
                // screen.
                mImageDeck[0] = myLayout.findViewById(R.id.row11);
                ViewGroup.LayoutParams params = mImageDeck[0].getLayoutParams();
                double scaled_factor = 1.0;
                // Cards shrink only when a 5-wide by 3-high grid of the reference card doesn't
                // fit; the smaller factor is used so both directions fit. Example: card 200x280 on
                // 800x1200 gives 1000 > 800, w_factor 0.8, h_factor about 1.43, so the factor is
                // 0.8.
                if (params.height * 3 > dispHeight || params.width * 5 > dispWidth) {
                    double w_factor = dispWidth / 5.0 / params.width;
                    double h_factor = dispHeight / 3.0 / params.height;
                    if (w_factor > h_factor) scaled_factor = h_factor;
                    else scaled_factor = w_factor;
                }

                int stdwidth = (int) (params.width * scaled_factor);
                // Height is always 1.4 times the scaled width, whatever the original aspect; in
                // the example, 160 wide gives 224 high.
                int stdheight = (int) (stdwidth*1.4);

                // Refills the array in child order, so slot 0 may end up a different view from
                // row11.
                for (int i = 0; i < myLayout.getChildCount(); i++) {
                    mImageDeck[i] = (ImageView) myLayout.getChildAt(i);
                }

                for (int i = 0; i < MAXCARDS; i++) {
                    ImageView imageDeck = mImageDeck[i];
                    ViewGroup.LayoutParams localParams = imageDeck.getLayoutParams();
                    // Only views at least as wide as the standard are resized; narrower ones keep
                    // their size.
                    if (localParams.width >= stdwidth) {
                        localParams.width = stdwidth;
                        localParams.height = stdheight;
                        imageDeck.requestLayout();
                    }

                    // The tag carries the slot index into the shared click handler below.
                    imageDeck.setTag(i); // Position reference
                    imageDeck.setOnClickListener( view -> {
                        int pos = (int) view.getTag();
                        Card temp = cards.get(pos);
                        ImageView myImageDeck = (ImageView) view;
                        // A face-down card gets its bitmap and flips; it does not take part in a
                        // swap on this tap.
                        if (mode[pos] == 0) {
                            final Animator flipSet =
                                    AnimatorInflater.loadAnimator(mActivity, R.animator.flip_in);
                            myImageDeck.setImageBitmap(((MainActivity) mActivity).getCardBitmap(temp));
                            flipSet.setTarget(myImageDeck);
                            flipSet.start();
                            mode[pos] = 1;
                        }
                        else {
                            // Second face-up tap: swap with the pending card. Tapping the same
                            // card twice makes clicked equal pos, so it swaps with itself, both
                            // offsets are zero, and the selection just clears.
                            if (clicked >= 0) { // two cards opened
                                mImageDeck[clicked].setBackground(ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.round_corner, null));
                                // The list is swapped first so the bitmaps set below come from the
                                // new positions.
                                cards.swap(clicked, pos);
                                // Each view slides toward the other's spot; with fillAfter false
                                // it snaps back to its own place, where it already shows the other
                                // card's bitmap.
                                TranslateAnimation animation1 = new TranslateAnimation(0, mImageDeck[clicked].getX()-mImageDeck[pos].getX(), 0, mImageDeck[clicked].getY()-mImageDeck[pos].getY());
                                animation1.setDuration(300);
                                animation1.setInterpolator(new LinearInterpolator());
                                animation1.setFillAfter(false);
                                mImageDeck[pos].startAnimation(animation1);
                                TranslateAnimation animation2 = new TranslateAnimation(0, mImageDeck[pos].getX()-mImageDeck[clicked].getX(), 0, mImageDeck[pos].getY()-mImageDeck[clicked].getY());
                                animation2.setDuration(300);
                                animation2.setInterpolator(new LinearInterpolator());
                                animation2.setFillAfter(false);
                                mImageDeck[clicked].startAnimation(animation2);
                                mImageDeck[pos].setImageBitmap(((MainActivity) mActivity).getCardBitmap(cards.get(pos)));
                                mImageDeck[clicked].setImageBitmap(((MainActivity) mActivity).getCardBitmap(cards.get(clicked)));
                                // Clearing the pending slot lets the next face-up tap start a new
                                // swap.
                                clicked = -1;
                                // The rule code is recomputed after every swap from the changed
                                // list.
                                RuleSetList rules = RuleSetList.getSubSets(cards);
                                my_set.setText(rules.getRuleCode());

                            } else {
                                // First face-up tap: remember the slot and mark it gray until the
                                // second tap.
                                clicked = pos;
                                view.setBackground(ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.gradient_gray, null));
                            }
                        }
                        // Set after flips as well as swaps.
                        touched = true;
                    });
                }
            }
        }

        return v;
    }

    @Override
    public void onStart () {
        super.onStart();

        // Staggered shuffle: slot i starts after i*50 ms and runs 100 ms, so slot 12 starts at 600
        // ms and ends at 700 ms. This relies on onCreateView having filled mImageDeck.
        for (int i = 0; i < MAXCARDS; i++) {
            Animation shuffle = AnimationUtils.loadAnimation(mActivity, R.anim.shuffle_left);
            shuffle.setDuration(100);
            shuffle.setStartOffset(i * 50);
            mImageDeck[i].startAnimation(shuffle);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throwing here stops attaching to any host that doesn't implement the listener.
        mActivity = getActivity();
        if (getActivity() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getActivity();
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    private void refreshCards() {
        if (mListener != null) {
            // Bitmaps are built off the main thread from a copy of the hand, and each one is
            // posted back to its own view.
            CardList shown = cards.mkCopy();
            // The worker thread reads only the snapshot, so later changes to cards don't alter
            // what it draws.
            new Thread(() -> {
                for (int i = 0; i < MAXCARDS; i++) {
                    Card temp = shown.get(i);
                    // A per-iteration final copy of i is needed for the posted lambda.
                    final int pos = i;
                    Bitmap buffer = mListener.getCardBitmap(temp);
                    mImageDeck[pos].post(() -> mImageDeck[pos].setImageBitmap(buffer));
                }
            }).start();

            // The rule code is set at once on the main thread from the live list, without waiting
            // for the bitmaps.
            RuleSetList rules = RuleSetList.getSubSets(cards);
            my_set.setText(rules.getRuleCode());

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each sort reveals any face-down card in its new slot, then refreshCards redraws every
        // slot. The size check stops the loop when the hand has fewer than MAXCARDS cards.
        if (id == R.id.but_sort) {
            cards.sort();
            for (int i = 0; i < MAXCARDS; i++) {
                if (i >= cards.size()) break;
                if (mode[i] == 0) {
                    final Animator flipSet =
                            AnimatorInflater.loadAnimator(mActivity, R.animator.flip_in);
                    mImageDeck[i].setImageBitmap(((MainActivity) mActivity).getCardBitmap(cards.get(i)));
                    flipSet.setTarget(mImageDeck[i]);
                    flipSet.start();
                    mode[i] = 1;
                }
            }
            touched = true;
            refreshCards();
        } else if (id == R.id.but_style) {
            // Same reveal-and-refresh steps as sort, after ordering by shape.
            cards.sortShape();
            for (int i = 0; i < MAXCARDS; i++) {
                if (i >= cards.size()) break;
                if (mode[i] == 0) {
                    final Animator flipSet =
                            AnimatorInflater.loadAnimator(mActivity, R.animator.flip_in);
                    mImageDeck[i].setImageBitmap(((MainActivity) mActivity).getCardBitmap(cards.get(i)));
                    flipSet.setTarget(mImageDeck[i]);
                    flipSet.start();
                    mode[i] = 1;
                }
            }
            touched = true;
            refreshCards();
        } else if (id == R.id.but_optimize) {
            // OptCard returns before optimizing finishes, so this reveal uses the current order.
            // The optimized order is drawn later by the handler's refresh, and touched is set only
            // when some card was still face-down.
            OptCard();
            for (int i = 0; i < MAXCARDS; i++) {
                if (i >= cards.size()) break;
                if (mode[i] == 0) {
                    final Animator flipSet =
                            AnimatorInflater.loadAnimator(mActivity, R.animator.flip_in);
                    mImageDeck[i].setImageBitmap(((MainActivity) mActivity).getCardBitmap(cards.get(i)));
                    flipSet.setTarget(mImageDeck[i]);
                    flipSet.start();
                    touched = true;
                    mode[i] = 1;
                }
            }
        } else if (id == R.id.but_finished) {
            RuleSetList localSet = RuleSetList.getSubSets(cards);

            // Ask for confirmation unless the cards were touched and form a valid set
            if (!touched || !localSet.validate()) {
                try {
                    ynDialogFragment resultDialog = ynDialogFragment.newInstance(getString(R.string.dialog_prompt));
                    resultDialog.show(mActivity.getSupportFragmentManager(), "ynDialogFragment");
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                    closeOff();
                }
            } else {
                closeOff();
            }
        }
    }

    /**
     * Hands the shared static list itself to the listener; if there is none, it only logs.
     */
    void closeOff() {
        if (mListener != null) mListener.onShowResult(cards);
        else {
            if (getActivity() != null)
                Log.d(TAG, getActivity().getString(R.string.unexpected));
        }
    }

    private void OptCard() {
        // A new executor is made on every call. The task shuts it down itself once optimize
        // returns, which lets that running task finish. It arranges a copy, which the main
        // thread takes over, so sorts and swaps meanwhile never meet it on the shared list.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so the copy-back and refresh run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        CardList hand = cards.mkCopy();
        executor.execute(() -> {
            hand.optimize();
            executor.shutdown();
            handler.post(() -> {
                // Runs on the main thread; the optimized copy is written into the shared list
                // before the views and rule code are redrawn.
                cards.copy(hand);
                refreshCards();
            });
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     *
     */
    interface OnFragmentInteractionListener {
        /**
         * refreshCards calls this from a background thread, not the main thread.
         */
        Bitmap getCardBitmap(Card card);
        /**
         * Receives the shared static hand from closeOff.
         */
        void onShowResult(CardList cardSet);
    }
}
