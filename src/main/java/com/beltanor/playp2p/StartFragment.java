/*
 * Shows a history of four-player results kept in activity preferences as JSON, with one row per
 * result and a running total for each player column. The list is loaded on first need by
 * loadSaved, appended by addResult, replaced by overwrite_result and emptied by clear_result. Each
 * of these saves the list or its text under RESULTHIST and then refreshes touch_total and the
 * adapter, so rows and totals stay in step. The host activity must implement
 * OnFragmentInteractionListener, and the floating button asks it to start a game; the button stays
 * visible only in self-play or server mode.
 */
package com.beltanor.playp2p;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * A simple {@link Fragment} subclass.
 */
public class StartFragment extends Fragment {
	private FragmentActivity mActivity;
	private OnFragmentInteractionListener mListener;
	private FloatingActionButton fab;
	private MyAdapter mAdapter;

    static final String RESULTHIST = "results_history";

	private TextView[] totalView= null;
	private SharedPreferences sharedPreferences;
	/**
	 * Shared by MyAdapter and touch_total; it is null until loaded, and loadSaved replaces a null
	 * or rejected list with an empty one.
	 */
	private ResultList results= null;

	static StartFragment newInstance( ){
		return new StartFragment();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		mActivity = getActivity();

		//Make sure main activity implements the callbacks
		if (getActivity() instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) getActivity();
		} else {
			throw new RuntimeException(context
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if( mAdapter != null )
			mAdapter.notifyDataSetChanged();
		// Re-shows the button under the same condition that onCreateView uses to keep it visible.
		if( MainActivity.isSelfplay() || MainActivity.isServer() )
			fab.show();
	}

	interface OnFragmentInteractionListener {
		void onPreStart(boolean isStart);
	}

	@Override
	public void onCreateOptionsMenu( @NonNull Menu menu, MenuInflater inflater ){
		inflater.inflate(R.menu.start_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Unparsable JSON, or a list whose isFromThis() is false, leaves results null, and it then
	 * becomes an empty list. Entries with a null win array are dropped, so touch_total and the
	 * adapter can index win[0..3].
	 */
	private void loadSaved( ){
		if( mActivity == null )
			mActivity= getActivity( );
		if( mActivity != null ){
			sharedPreferences= mActivity.getPreferences(Context.MODE_PRIVATE);
			String jsonResult= sharedPreferences.getString(RESULTHIST, null);
			if( jsonResult != null && jsonResult.length()>0 ) {
				try {
					results = new Gson().fromJson(jsonResult, ResultList.class);
				}catch( JsonSyntaxException ignored ){}
				if( results != null  && !results.isFromThis() )
					results= null;
			}
			if( results == null )
				results= new ResultList();
			int n= 0;
			// n advances only when nothing is removed, because remove shifts the next entry into
			// index n; for example, [a, null, null, b] becomes [a, b] with n ending at 2.
			while( n < results.size() ){
				if( results.get( n ).win == null )
					results.remove( n );
				else n++;
			}
		}
	}

	@Override
	public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Inflate the layout for this fragment
		View theView= inflater.inflate(R.layout.fragment_start, container, false);
		setHasOptionsMenu(true);
		if( results == null)
			loadSaved( );
		// Outside self-play the list's text is broadcast as command 313. This relies on results
		// being set, which loadSaved does only when an activity is available.
		if( !MainActivity.isSelfplay( ) ){
			((MainActivity)mActivity).broadcastCommand(
					new Commands(0,
							313, results.toString()));
		}
		RecyclerView recyclerList= theView.findViewById(R.id.recyclerList);
		recyclerList.setLayoutManager(new LinearLayoutManager(mActivity));
		mAdapter= new MyAdapter( );
		recyclerList.setAdapter(mAdapter);
		TextView tmpView= theView.findViewById(R.id.head_1);
		// The headers read players 0 to 3, so MainActivity.players must hold at least four entries
		// here.
		tmpView.setText(MainActivity.players.get(0).nick);
		tmpView= theView.findViewById(R.id.head_2);
		tmpView.setText(MainActivity.players.get(1).nick);
		tmpView= theView.findViewById(R.id.head_3);
		tmpView.setText(MainActivity.players.get(2).nick);
		tmpView= theView.findViewById(R.id.head_4);
		tmpView.setText(MainActivity.players.get(3).nick);
		if( totalView == null ){ // 可能反复进入/// 地址也可能变化
			totalView = new TextView[4];
			totalView[0] = theView.findViewById(R.id.total_1);
			totalView[1] = theView.findViewById(R.id.total_2);
			totalView[2] = theView.findViewById(R.id.total_3);
			totalView[3] = theView.findViewById(R.id.total_4);
		}
		// Runs after totalView is filled, so the totals appear as soon as the view is built.
		touch_total( );
		fab= theView.findViewById(R.id.fab);
		fab.setOnClickListener(v -> {
			if (mListener != null)
				mListener.onPreStart(true);
			else
				Toast.makeText(mActivity, R.string.unexpected, Toast.LENGTH_SHORT).show();
		});
		if( !MainActivity.isSelfplay( ) && !MainActivity.isServer( ))
			fab.hide( ); // 隐藏不启动游戏！

		return theView;
	}

	/**
	 * The totals are looked up again in the next view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		totalView= null;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView recyclerList= view.findViewById(R.id.recyclerList);
		if( recyclerList.getAdapter() != null )
			recyclerList.getAdapter().notifyDataSetChanged();
		recyclerList.scheduleLayoutAnimation( );
	}

	/**
	 * A null json stores an empty string, which loadSaved's length check treats as no history;
	 * that branch leaves results and the views alone, so clear_result resets them itself. On a
	 * parse error the earlier list stays in memory while the raw text is still saved.
	 */
	void overwrite_result( String json ){
		if( mActivity == null ) return;
		if( sharedPreferences == null )
			sharedPreferences= mActivity.getPreferences(Context.MODE_PRIVATE);
		if( json == null )
			sharedPreferences.edit().putString(RESULTHIST, "").apply();
		else {
			try {
				results= new Gson().fromJson(json, ResultList.class);
			}catch( JsonSyntaxException ignored ){}
			sharedPreferences.edit().putString(RESULTHIST, json).apply();
			touch_total( );
			// mAdapter is only assigned in onCreateView, so this path expects the view to have
			// been created.
			mAdapter.notifyDataSetChanged();
		}
	}

	void clear_result( ){
		results = new ResultList( );
		overwrite_result( null ); // 抹除(异常)存盘
		touch_total( ); // 清空屏幕
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Serves both dialog buttons, but only the positive one clears the history; a server then also
	 * broadcasts command 307.
	 */
	private final DialogInterface.OnClickListener dialogClickListener= (dialog, which) -> {
		if( which == DialogInterface.BUTTON_POSITIVE ) { // Yes button clicked
			clear_result();
			if( MainActivity.isServer( ) ){
				Commands commands= new Commands( 307 );
				((MainActivity)mActivity).broadcastCommand( commands ); }
		}
	};
	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		if( item.getItemId( ) == R.id.clear_hist ){
			new AlertDialog.Builder(mActivity)
					.setMessage(R.string.prompt_del)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.cancel, dialogClickListener)
					.show();
			return true;
		}else
			return super.onOptionsItemSelected(item); }

	/**
	 * Sums each column over all results and writes the four totals; for example, rows {1,0,0,-1}
	 * and {0,2,0,0} give 1, 2, 0, -1. With no results it shows zeros, and it skips the views while
	 * totalView is null.
	 */
	private void touch_total( ){
		int[] totalValue= new int[4]; int column;
		if( results != null ) {
			for (int row = 0; row < results.size(); row++) {
				ResultList.Result result = results.get(row);
				for (column = 0; column < 4; column++)
					totalValue[column] += result.win[column];
			}
		}
		if( totalView != null )
			for( column= 0; column < 4; column++ ) {
				totalView[column].setText(Integer.toString(totalValue[column]));
				totalView[column].invalidate(); } }

	/**
	 * Loads the history first if needed, appends the result and saves the whole list as
	 * results.toString(). Saving is skipped while sharedPreferences is still null.
	 */
	void addResult( ResultList.Result result ){
		if( results == null )
			loadSaved( );
		if( results != null ){
			results.add( result );
			if( mAdapter != null )
				mAdapter.notifyDataSetChanged( );
			if( sharedPreferences != null )
				sharedPreferences.edit().putString(RESULTHIST, results.toString()).apply();
			touch_total( );
		}
	}

	/**
	 * Binds one row per entry of results, showing its four win values. It reads the live field, so
	 * callers notify it after replacing or changing results.
	 */
	class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{
		class ViewHolder extends RecyclerView.ViewHolder{
			final TextView col1, col2, col3, col4;
			ViewHolder( @NonNull View view ){
				super(view);
				col1= view.findViewById(R.id.col_1);
				col2= view.findViewById(R.id.col_2);
				col3= view.findViewById(R.id.col_3);
				col4= view.findViewById(R.id.col_4);
			}
		}
		@NonNull @Override
		public ViewHolder onCreateViewHolder( @NonNull ViewGroup viewGroup, int viewType){
			View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.deal_list,
					viewGroup, false);
			return new ViewHolder( view );
		}

		@Override
		public void onBindViewHolder( @NonNull ViewHolder holder, int position) {
			holder.col1.setText(Integer.toString(results.get(position).win[0]));
			holder.col2.setText(Integer.toString(results.get(position).win[1]));
			holder.col3.setText(Integer.toString(results.get(position).win[2]));
			holder.col4.setText(Integer.toString(results.get(position).win[3]));
		}

		@Override
		public int getItemCount(){
			return results.size( );
		}
	}
}
