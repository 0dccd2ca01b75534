package com.beltanor.playp2p;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Yes/Cancel dialog showing the string passed to newInstance. Yes calls the host's
 * onDialogPositiveClick; Cancel only dismisses.
 */
public class ynDialogFragment extends DialogFragment {
	// the fragment initialization parameters
	private static final String ARG_MESSAGE = "param1";
	private ynDialogListener mListener;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * @param message the question shown.
	 * @return A new instance of fragment ynDialogFragment.
	 */
	static ynDialogFragment newInstance(String message) {
		ynDialogFragment dialogFragment = new ynDialogFragment( );
		Bundle args = new Bundle( );
		args.putString(ARG_MESSAGE, message);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	/**
	 * The host activity must implement ynDialogListener, or attaching throws.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		//Make sure main activity implements the callbacks
		if (getActivity() instanceof ynDialogListener)
			mListener = (ynDialogListener)getActivity();
		else
			throw new RuntimeException(context
					+ " must implement ynDialogListener");
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		// "?" is shown when the fragment was created without arguments.
		String dialogString = "?";
		if (getArguments( ) != null){
			dialogString = getArguments().getString(ARG_MESSAGE);
		}
		AlertDialog.Builder builder;
		// Falls back to the application context when the fragment has no context.
		if( getContext() == null )
			builder = new AlertDialog.Builder(MainApplication.getAppContext( ));
		else
			builder = new AlertDialog.Builder(getContext( ));

		builder.setMessage( dialogString)
				.setPositiveButton(R.string.yes, (dialog, id) -> {
					if( mListener != null )
						mListener.onDialogPositiveClick( );
				})
				.setNegativeButton( R.string.cancel, (dialog, id) -> {
					// User cancelled the dialog
		    	} );
		// Create the AlertDialog object and return it
		return  builder.create();
	}

	public interface ynDialogListener {
		void onDialogPositiveClick();
	}
}
