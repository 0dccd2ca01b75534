/*
 * Runs MainActivity under Robolectric with native graphics as one phone with computer seats. It
 * walks the screens from the players list through the score table and pre-play to the card table,
 * and checks nick names, heads, saved state across restarts and scoring. The static idle and
 * waitFor are shared with BluetoothTest: idle runs queued main-looper work, and waitFor repeats it
 * for work other threads finish. Screens are told apart by the fragment in table_area. The score
 * history is read back as Gson JSON from the activity's preferences under
 * StartFragment.RESULTHIST.
 */
package com.beltanor.playp2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * One phone playing alone, through the real activity and its screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that other threads finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with 10 ms sleeps, about five seconds in total.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checked once more, so the test fails with a plain assertion if the condition never held.
        assertTrue(condition.getAsBoolean());
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void restart() {
        // Full teardown before a new activity, so only what the app saved survives.
        controller.pause().stop().destroy();
        start();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.table_area);
    }

    private void tap(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap shown(View view) {
        // Works only while the view shows a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Players screen to the play screen: score table, pre-play, deal. */
    private CardList deal() {
        // Works from the players screen or the score screen, and returns the local player's hand,
        // which is hand 0.
        if (screen() instanceof PlayerFragment) tap(R.id.fabstart);
        tap(R.id.fab);
        tap(R.id.dispense);
        assertTrue(screen() instanceof GamePlayFragment);
        return activity.currentDeck.hand(0);
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.recyclerList)).getAdapter().getItemCount();
    }

    @Test
    public void startShowsFourSeatsAndKeepsThemForTheNextStart() {
        start();
        assertTrue(screen() instanceof PlayerFragment);
        assertTrue(MainActivity.isSelfplay());
        // Playing alone creates no chat service in any slot.
        for (Object service : MainActivity.mChatService) assertNull(service);
        assertEquals("Player 1", text(R.id.nickName));
        assertEquals("Computer 4", text(R.id.nickName4));

        ((EditText) activity.findViewById(R.id.nickName2)).setText("Ann");
        ((EditText) activity.findViewById(R.id.nickName3)).setText("");
        ((CheckBox) activity.findViewById(R.id.player4)).setChecked(false);
        tap(R.id.fabstart);
        assertTrue(screen() instanceof StartFragment);
        // The emptied nick of seat 3 falls back to "Computer 3" when the game starts.
        assertEquals("Computer 3", MainActivity.players.get(2).nick);

        restart();
        // After a restart, the typed nick, the fallback nick and the unticked seat 4 are all
        // restored.
        assertEquals("Ann", text(R.id.nickName2));
        assertEquals("Computer 3", text(R.id.nickName3));
        assertFalse(((CheckBox) activity.findViewById(R.id.player4)).isChecked());
    }

    @Test
    public void headButtonGivesTheNextBuiltInHead() {
        start();
        tap(R.id.load_icon2);
        // One press gives seat 2 head number 2, and the image shown must match that built-in head.
        assertEquals(2, MainActivity.players.get(1).profile_icon);
        assertTrue(shown(activity.findViewById(R.id.profile_pic2)).sameAs(MainActivity.getMain_head(2)));
        restart();
        assertEquals(2, MainActivity.players.get(1).profile_icon);
    }

    private void pick(int width, int height) throws Exception {
        // Writes a blank PNG of the given size to the cache, then feeds its file URI to the image
        // picker that seat 3's picture starts.
        File file = new File(activity.getCacheDir(), "pick" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(R.id.profile_pic3);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void ownPictureIsCroppedAndKept() throws Exception {
        start();
        Bitmap builtIn = MainActivity.getMain_head(-3);
        // Before any picture is picked, head -3 has the same width as a built-in head.
        assertEquals(builtIn.getWidth(), MainActivity.getMain_head(2).getWidth());
        pick(400, 300);
        assertEquals(-3, MainActivity.players.get(2).profile_icon);
        Bitmap head = MainActivity.getMain_head(-3);
        // A 400 by 300 picture is cropped to a 280 by 280 square, stored as head -3 and still
        // there after a restart.
        assertEquals(280, head.getWidth());
        assertEquals(280, head.getHeight());

        restart();
        assertEquals(280, MainActivity.getMain_head(-3).getWidth());
        pick(200, 200);
        // A 200 by 200 picture is refused with the image_size toast, and seat 3 keeps its earlier
        // head.
        assertEquals(activity.getString(R.string.image_size), ShadowToast.getTextOfLatestToast());
        assertEquals(-3, MainActivity.players.get(2).profile_icon);
    }

    @Test
    public void clearEmptiesPlayersAndHistory() {
        start();
        ((EditText) activity.findViewById(R.id.nickName2)).setText("Ann");
        // A dummy history that clearing must reset to the empty string.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString(StartFragment.RESULTHIST, "x").apply();
        shadowOf(activity).clickMenuItem(R.id.but_clear);
        idle();
        assertEquals("Computer 2", text(R.id.nickName2));
        assertEquals("Computer 2", MainActivity.players.get(1).nick);
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString(StartFragment.RESULTHIST, null));
    }

    @Test
    public void scoreTableListsNewestFirstWithTotalsAndClearsOnYes() {
        start();
        ResultList history = new ResultList();
        history.add(new ResultList.Result(3, -1, -1, -1));
        history.add(new ResultList.Result(-2, 4, -1, -1));
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(StartFragment.RESULTHIST, history.toString()).apply();
        tap(R.id.fabstart);
        RecyclerView list = activity.findViewById(R.id.recyclerList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, rows());
        // Newest first: row 0 is the second result, whose second column is 4. Totals: seat 1 is 3
        // - 2 = 1, seat 2 is -1 + 4 = 3, and seat 4 is -1 - 1 = -2.
        assertEquals("4", ((TextView) list.getChildAt(0).findViewById(R.id.col_2)).getText().toString());
        assertEquals("1", text(R.id.total_1));
        assertEquals("3", text(R.id.total_2));
        assertEquals("-2", text(R.id.total_4));
        Fragment table = screen(); // its view is made anew, the fragment kept
        activity.getSupportFragmentManager().beginTransaction().detach(table).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(table).commitNow();
        assertEquals("3", text(R.id.total_2));

        shadowOf(activity).clickMenuItem(R.id.clear_hist);
        idle();
        // The negative button keeps both rows; the positive one empties the table and resets the
        // totals to 0.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, rows());
        shadowOf(activity).clickMenuItem(R.id.clear_hist);
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows());
        assertEquals("0", text(R.id.total_2));
    }

    @Test
    public void prePlayShufflesCutsAndDealsThirteenToEachSeat() {
        start();
        tap(R.id.fabstart);
        tap(R.id.fab);
        assertTrue(screen() instanceof PrePlayFragment);
        // Entering pre-play plays the shuffle sound.
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.shuffle));

        CardList third = activity.currentDeck.hand(2);
        tap(R.id.cut_deck);
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ListView cuts = popup instanceof ListView ? (ListView) popup : popup.findViewById(android.R.id.list);
        cuts.performItemClick(null, 2, 0); // cut in half
        idle();
        // After a half cut, the local first card is the seventh card of the third hand from before
        // the cut.
        assertEquals(third.get(6), activity.currentDeck.hand(0).get(0));

        CardList mine = activity.currentDeck.hand(0);
        tap(R.id.dispense);
        assertTrue(screen() instanceof GamePlayFragment);
        tap(R.id.row11);
        // Tapping the first card slot shows the face of the first card dealt to this player.
        assertTrue(shown(activity.findViewById(R.id.row11)).sameAs(activity.getCardBitmap(mine.get(0))));
    }

    @Test
    public void everyCardHasItsOwnFace() {
        start();
        Deck deck = new Deck();
        Bitmap[] faces = new Bitmap[52];
        for (int i = 0; i < 52; i++) {
            // i % 4 picks the hand and i / 4 the card, so i = 5 is card 1 of hand 1. Each of the
            // 52 faces must differ from all earlier ones.
            faces[i] = activity.getCardBitmap(deck.hand(i % 4).get(i / 4));
            for (int j = 0; j < i; j++) assertFalse(faces[i].sameAs(faces[j]));
        }
    }

    @Test
    public void playSwapsSortsAndOptimisesWithTheLabelFollowing() throws Exception {
        start();
        CardList hand = deal();
        tap(R.id.row11);
        tap(R.id.row12);
        tap(R.id.row11);
        tap(R.id.row12);
        // The four taps end in one swap of the first two cards, so the test applies the same swap
        // to its hand before comparing the image and the label.
        hand.swap(0, 1);
        assertTrue(shown(activity.findViewById(R.id.row11)).sameAs(activity.getCardBitmap(hand.get(0))));
        assertEquals(RuleSetList.getSubSets(hand).getRuleCode(), text(R.id.my_set));

        tap(R.id.but_style);
        // Sorting by shape, then plain sorting, each update the rule label. The third card's image
        // may follow later, so it is waited for.
        hand.sortShape();
        assertEquals(RuleSetList.getSubSets(hand).getRuleCode(), text(R.id.my_set));
        tap(R.id.but_sort);
        hand.sort();
        assertEquals(RuleSetList.getSubSets(hand).getRuleCode(), text(R.id.my_set));
        waitFor(() -> shown(activity.findViewById(R.id.row13)).sameAs(activity.getCardBitmap(hand.get(2))));

        tap(R.id.but_optimize);
        hand.optimize();
        String best = RuleSetList.getSubSets(hand).getRuleCode();
        // The optimised label is waited for because it may appear after the tap returns.
        waitFor(() -> best.equals(text(R.id.my_set)));
    }

    @Test
    public void allThirteenCardsShowAtOneWidthOnBothScreens() {
        // Runs on the default screen and then on a 360 by 740 dp xhdpi screen; start() builds a
        // new activity each time.
        for (String screen : new String[]{"", "w360dp-h740dp-xhdpi"}) {
            if (!screen.isEmpty()) RuntimeEnvironment.setQualifiers(screen);
            start();
            deal();
            ViewGroup cards = activity.findViewById(R.id.f_layout);
            assertEquals(13, cards.getChildCount());
            int width = cards.getChildAt(0).getWidth();
            assertTrue(width > 0);
            // The qualifier string is the failure message, so a failure names the screen.
            for (int i = 1; i < 13; i++) assertEquals(screen, width, cards.getChildAt(i).getWidth());
        }
    }

    @Test
    public void finishedScoresCountedSeatsAndKeepsTheRows() throws Exception {
        start();
        ((CheckBox) activity.findViewById(R.id.player4)).setChecked(false);
        deal();
        tap(R.id.but_optimize);
        waitFor(() -> !text(R.id.my_set).isEmpty());
        // In this test, finishing after optimising goes straight to the score table, while
        // finishing without it opens a dialog.
        tap(R.id.but_finished);
        assertTrue(screen() instanceof StartFragment);
        assertEquals(1, rows());
        int[] first = rowOf(0);
        assertEquals(0, first[3]);
        assertEquals(0, first[0] + first[1] + first[2]);

        deal();
        tap(R.id.but_finished);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen() instanceof GamePlayFragment);
        // Turning the phone rebuilds the activity, so the controller's new activity is taken
        // before finishing the game.
        RuntimeEnvironment.setQualifiers("+land"); // the phone turns
        controller.configurationChange();
        activity = controller.get();
        idle();
        tap(R.id.but_finished);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen() instanceof StartFragment);
        assertEquals(2, rows());
        // The second seat's total over both rows, the newest first, which must still show after a
        // restart.
        int total = rowOf(0)[1] + first[1];

        restart();
        tap(R.id.fabstart);
        assertEquals(2, rows());
        assertEquals(Integer.toString(total), text(R.id.total_2));
    }

    private int[] rowOf(int row) {
        // Reads the saved history as Gson JSON and returns the per-seat scores of the given row,
        // with row 0 the newest.
        ResultList history = new com.google.gson.Gson().fromJson(activity.getPreferences(Context.MODE_PRIVATE)
                .getString(StartFragment.RESULTHIST, null), ResultList.class);
        return history.get(row).win;
    }
}
