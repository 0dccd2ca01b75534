/*
 * Runs on the main looper and turns messages from a connection service into UI updates for the
 * player slot held in who, which is set through setWho or the public field. Message 601 maps the
 * connection state in arg1 to a status line, 602 passes received bytes as text to
 * MainActivity.HandleCommand, 605 shows a "toast" string, and 606 restarts the service in slot 0.
 * Any other code is shown raw as a toast.
 */
package com.beltanor.playp2p;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.beltanor.playp2p.bluet.BluetoothChatService;

@SuppressLint("HandlerLeak") public class myHandler extends Handler {
	private final MainActivity mActivity;
	public int who = 0;

	myHandler(MainActivity theActivity) {
		super(Looper.getMainLooper());
		mActivity = theActivity;
	}

	void setWho(int value) {
		who = value;
	}

	@Override
	public void handleMessage(@NonNull Message msg) {
		// Looked up on each message because the fragment in table_area can change; cases 601 and
		// 605 update the status only when it is a PlayerFragment.
		Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.table_area);

		switch (msg.what) {
			case 601: if (fragment instanceof PlayerFragment) {
			switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTED:
					// A connection marks the player as counted, refreshes that player's row and
					// leaves self-play mode.
					MainActivity.players.get(who).counted = true;
					((PlayerFragment) fragment).refreshPlayer(who);
					if (MainActivity.mChatService[who] != null)
						((PlayerFragment) fragment).setStatus(who, R.string.title_connected_to,
								MainActivity.mChatService[who].deviceName);
					MainActivity.setSelfplay(false);
					break;
				case BluetoothChatService.STATE_CONNECTING:
					((PlayerFragment) fragment).setStatus(who, R.string.title_connecting);
					break;
				case BluetoothChatService.STATE_LISTEN:
					if( MainActivity.isServer() && who == 0 )
						((PlayerFragment) fragment).setStatus(who, R.string.wait_connect);
					else
						((PlayerFragment) fragment).setStatus(who, R.string.scanning);
					break;
				case BluetoothChatService.STATE_NONE:
					// Slot 0 keeps its service object, while other slots clear their entry in
					// mChatService.
					if( who == 0 )
						((PlayerFragment) fragment).setStatus(0, R.string.con_lost);
					else
						MainActivity.mChatService[who]= null;
					((PlayerFragment) fragment).setStatus(who, R.string.con_lost);
					break;
				default:
					((PlayerFragment) fragment).setStatus(who, R.string.con_lost);
					break;
				}
			}
			break;

            case 603:
				break;
            case 602:
				// arg1 gives the number of valid bytes, so only that prefix of the buffer is
				// decoded, using the platform default charset.
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);

				mActivity.HandleCommand(who, readMessage);
				break;

			case 605:
				StringBuilder talk = new StringBuilder();
				// Slot 0 shows the bare text; other slots prefix it with the player's nick.
				if (who != 0)
					talk.append(MainActivity.players.get(who).nick);
				talk.append(msg.getData().getString("toast"));
				if (fragment instanceof PlayerFragment)
					((PlayerFragment) fragment).setStatus(who, talk.toString());
				else
					Toast.makeText(mActivity, talk.toString(), Toast.LENGTH_SHORT).show();
				break;

			case 606:
				if (MainActivity.mChatService[0] != null)
					MainActivity.mChatService[0].start();
				break;
			default:
				Toast.makeText(mActivity, msg.toString( ), Toast.LENGTH_SHORT ).show();
		}
	}
}
