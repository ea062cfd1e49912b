/*
 * Runs the final step of the Wi-Fi setup. It reads the route values and the new peer's credentials
 * from the intent, saves or refreshes that peer in PeerManager, and shows the success screen. It
 * then starts NotificationSetupTask, which waits for C2C registration, asks for push notifications
 * for the peer and waits for a protocol reply. On success the peer is handed back with RESULT_OK;
 * on failure a retry dialog is shown. Leaving by the finish button or by back first writes the
 * peer's description through PeerManager.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norvevia.c2c.C2CHandle;
import com.pritafen.common.AppPreference;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.utils.WaitDialog;

public class SmartEZSetupDoneActivity extends SmartEZSetupBaseActivity {
	// -----------------------------------------------------------------------------------------
	// Constant
	private static final String TAG = SmartEZSetupDoneActivity.class.getSimpleName();
	/**
	 * Extra keys read by getIntentInfo; SmartEZSetupErrorActivity fills them when it forwards a
	 * successful setup here.
	 */
	public static final String LOCAL_SSID_TAG = "local_ssid";
	public static final String LOCAL_PASSWORD_TAG = "local_pwd";
	public static final String REMOTE_SSID_TAG = "remote_ssid";
	public static final String REMOTE_PASSWORD_TAG = "remote_pwd";
	public static final String PEER_ID_TAG = "peer_id";
	public static final String PEER_ACCOUNT_TAG = "peer_account";
	public static final String PEER_PASSWORD_TAG = "peer_pwd";
	public static final String PEER_DESCRIPTION_TAG = "peer_description";
	public static final String PEER_TAG = "peer";
	// -----------------------------------------------------------------------------------------
	// Field
	// Fragment
	public TitleFragment mTitleFragment;
	public SingleButtonFragment mSingleButtonFragment;
	public FragmentTransaction mTranscation;
	// Peer
    private String mName = "";
	private String mPeerAccount = "";
	private String mPeerPassword = "";
	public String mPeerID = "";
	/**
	 * The peer passed in under PEER_TAG, or one built in checkAndSetPeer; after that method it
	 * refers to PeerManager's own instance when one with the same id exists.
	 */
	private Peer mPeer;
	private PeerManager mPeerManager;
	//Route
	public String mLocalSSID = "";
	public String mLocalPassWord = "";
	public String mRemoteSSID = "";
	public String mRemotePassWord = "";

	// -----------------------------------------------------------------------------------------
	// Activity Life
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragments must exist before onStart calls resetView. getIntentInfo must run before
		// the task is built, so the task gets the real peer id and not the empty default.
		initialView();
		getIntentInfo();
        new NotificationSetupTask(mPeerID).execute();
	}

	public void getIntentInfo() {
		mLocalSSID = getIntent().getStringExtra(LOCAL_SSID_TAG);
		mLocalPassWord = getIntent().getStringExtra(LOCAL_PASSWORD_TAG);
		mRemoteSSID = getIntent().getStringExtra(REMOTE_SSID_TAG);
		mRemotePassWord = getIntent().getStringExtra(REMOTE_PASSWORD_TAG);
		mPeerID = getIntent().getStringExtra(PEER_ID_TAG);
        mName = getIntent().getStringExtra(PEER_DESCRIPTION_TAG);
		// When no description was passed, the part of the id before "@" is used as the name, e.g.
		// id "cam01@host" gives mName "cam01".
		if((mPeerID != null) && (!mPeerID.isEmpty()) && (mPeerID.contains("@"))
		   && TextUtils.isEmpty(mName)) {
			mName = mPeerID.substring(0, mPeerID.indexOf("@"));
		}
		mPeerAccount = getIntent().getStringExtra(PEER_ACCOUNT_TAG);
		mPeerPassword = getIntent().getStringExtra(PEER_PASSWORD_TAG);
		mPeer = getIntent().getParcelableExtra(PEER_TAG);

		checkAndSetPeer(mPeerID, mPeerAccount, mPeerPassword, mName, mRemoteSSID);
	}

	private void checkAndSetPeer(String peerId, String peerAcc, String peerPwd, String peerDesc, String peerSsid) {
		Log.d(TAG, "peerSsid = " + peerSsid);
		Log.d(TAG, "peerId = " + peerId);
		Log.d(TAG, "peerDesc = " + peerDesc);

		mPeerManager = PeerManager.getInstance(this);
		if (mPeer == null) {
			mPeer = new Peer(peerId, peerAcc, peerPwd,
							 peerDesc, peerSsid);
		} else {
			// An existing peer is removed first and its fields are then refilled with the new
			// values; the block below inserts it again.
			mPeerManager.delete(mPeer);
			mPeer.setPeerId(peerId);
			mPeer.setAccount(peerAcc);
			mPeer.setPassword(peerPwd);
			mPeer.setDescription(peerDesc);
			mPeer.setTargetSsid(peerSsid);
		}

		// Must get the peer object which is associate with PeerManager
		if(mPeerManager.contain(mPeer)) {
			// When the manager reports an equal peer, the loop swaps mPeer for the manager's
			// instance with the same id, so later update calls act on that object.
			Peer [] peers = mPeerManager.getPeers();
			for (Peer p : peers) {
				if (p.getPeerId().equals(peerId)) {
					mPeer = p;
					break;
				}
			}
		}

		// Inserts only when no matching entry exists. A failed insert is only logged; updatePeer
		// later calls update on the same object.
		if (!mPeerManager.contain(mPeer)) {
			boolean insertOk = mPeerManager.insert(mPeer);
			if (!insertOk) {
				Log.e(TAG, "insert peer fail");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		resetView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------------
	// View
	// Initial
	public void initialFragment() {
		mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener() {
			@Override
			public void onClickShowPassword() {
			}
		});

		mSingleButtonFragment = SingleButtonFragment.newInstance(new SingleButtonFragment.Listener() {
			@Override
			public void onClickContinueOrNext() {
				continueOrNextAction();
			}
		});
	}

	public void initialView() {
		initialFragment();
		// Both fragments are added in one committed transaction; resetView in onStart relies on
		// both being present.
		mTranscation = getSupportFragmentManager().beginTransaction();
		mTranscation.add(R.id.empty_wifisetup_buttons, mSingleButtonFragment);
		mTranscation.add(R.id.empty_wifisetup_title, mTitleFragment).commit();
		mExitBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
			}
		});

		enableTitleBackButton(false);
		enableTitleExitButton(false);
		setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_setup_done_big));
	}

	public void resetView() {
		mTitleFragment.enableContent(true);
		mTitleFragment.enableInput(false);
		mTitleFragment.enableInputConfirm(false);
		mTitleFragment.enableShowPasswordView(false);
		// Set description text
		mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_setup_success_tips) + "\r\n"
				+ getResources().getString(R.string.wifisetup_setup_success_input_title));
		// Only the part of mPeerID before any "@" is shown.
		mTitleFragment.setContentText(mPeerID.split("@")[0]);
		mTitleFragment.setContentTextColor(R.color.green);

		mSingleButtonFragment.setSingleButtonText(getResources().getString(R.string.button_wifisetup_finish));
	}

	/**
	 * Bound to the single button. Like backAction, it stores the current name on the peer before
	 * leaving, so both exits save the same description.
	 */
	public void continueOrNextAction() {
		// Update model
		updatePeer();
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	public void backAction() {
		updatePeer();
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	/**
	 * Writes mName into the peer's description and asks PeerManager to update it. The manager is
	 * fetched again if it is still null. A failed update is only logged, and the caller still
	 * closes the activity.
	 */
	private void updatePeer() {
		Log.e(TAG, "mName = " + mName);
		mPeer.setDescription(mName);
		if (mPeerManager == null) {
			mPeerManager = PeerManager.getInstance(this);
		}
		boolean updateOk = mPeerManager.update(mPeer);
		if (!updateOk) {
			Log.e(TAG, "update peer fail");
		}
	}

	/**
	 * Enables the finish button only when mName is non-empty.
	 */
	public void checkNameLength() {
		if(mName.length() > 0) {
			mSingleButtonFragment.enableSingleButton(true);
		} else {
			mSingleButtonFragment.enableSingleButton(false);
		}
	}

	// -----------------------------------------------------------------------------------------
	// Helper
	public static void startActivity (Activity context, boolean isLeftToRight, Intent intent) {
		// The isLeftToRight flag picks whether Application starts the intent with the forward or
		// the reverse transition animation.
		intent. setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setFlags(Intent. FLAG_ACTIVITY_NEW_TASK);
		if(isLeftToRight){
			Application.startActivityWithAnime(context, intent);
		} else {
			Application.startActivityWithInverseAnime(context, intent);
		}
	}

    /**
     * Sets up notifications for mPeerId in the background. It blocks until C2C registration is
     * done and a protocol reply arrives, and the resulting code drives onPostExecute.
     */
    private class NotificationSetupTask extends AsyncTask<Void, Void, Integer>
            implements C2CHandle.ProtocolMessageCallback {
    	/**
    	 * Stays Integer.MIN_VALUE until a reply sets it, so a wait that ends with no reply takes
    	 * the same path as a missing token.
    	 */
    	private int mResult = Integer.MIN_VALUE;
    	private WaitDialog mProgressDialog;
        private String mPeerId;
        private C2CProcess mC2CProcess;
        /**
         * Set either by polling C2CProcess in doInBackground or by message 3 in
         * receiveProtocolMessage.
         */
        private boolean mRegistrationDone;

        public NotificationSetupTask(String peerId) {
        	this.mPeerId = peerId;
        }

		/**
		 * Retry starts a new task because an AsyncTask runs only once. Cancel just closes the
		 * dialog and leaves the activity open.
		 */
		private void showFailDialog(String msg) {
			new AlertDialog.Builder(mContext).
				 setIcon(android.R.drawable.ic_dialog_alert).
				 setTitle(R.string.Error).
				 setMessage(msg).
				 setCancelable(false).
				 setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 new NotificationSetupTask(mPeer.getPeerId()).execute();
				 }
			 }).
				 setNegativeButton(R.string.Cancel, null).show();
		}

    	@Override
    	public Object receiveProtocolMessage(int lineId, int message, int subEvent, Bundle bundle) {
    		// Message 3 marks registration done, which ends the polling loop at its next check.
    		// Message 29 stores result 0, records the peer id through
    		// Application.setNotificationPeerId and wakes the waiting thread. Message 30 stores
    		// subEvent as the failure code and also wakes it.
    		if(3 == message) {
    			this.mRegistrationDone = true;
    		} else if(29 == message) {
    			this.mResult = 0;
    			Log.d(TAG, "setting notification ok (" + mPeerId + ")");

    			synchronized(this) {
    				Application.setNotificationPeerId(mContext, mPeerId, true);
    				notifyAll();
    			}
    		} else if(30 == message) {
    			this.mResult = subEvent;
				synchronized(this) {
					notifyAll();
				}
    		}

    		return null;
    	}

        @Override
        protected void onPreExecute() {
            this.mProgressDialog = new WaitDialog(mContext, R.string.SettingDot3);
            this.mProgressDialog.show();

            // The callback for messages 3, 29 and 30 is added before the background wait starts,
            // so no reply that arrives during it is missed; onPostExecute removes it.
            mC2CProcess = C2CProcess.getInstance();
            boolean reqOk=mC2CProcess.addProtocolMessageCallback(this, new int[] {3, 29, 30});
			if (!reqOk) {
				Log.e(TAG, "add C2C protocol command callback fail");
			}
        }

        @Override
        protected Integer doInBackground(Void... params) {

        	// Wait for registration
        	for(int count = 0; !mRegistrationDone; ++count) {
        		try {
        			Thread.sleep(1000);

        			if(mC2CProcess.isRegistrationDone()) {
        				mRegistrationDone = true;
        				break;
        			} else if(count > 30) {
        				break;
        			}
        		} catch (InterruptedException e) {
        			Log.e(TAG, "wait registration state interrupt!");
        			break;
        		}
        	}

        	Integer ret;
        	if(mRegistrationDone) {
        		int reqOk;
                // Notification type 0 uses a stored push token chosen by the saved server list
                // index; any other type uses the C2C registered uid.
                if(AppPreference.getNotificationType(mContext) == 0) {
                    int index = AppPreference.readServerListIndex(mContext);
                    String[] tokens = AppPreference.readGcmTokens(mContext);
                    // With no stored tokens the task returns Integer.MIN_VALUE at once, and
                    // onPostExecute reports that a token could not be got.
                    if ((tokens == null) || (tokens.length == 0)) {
                        return Integer.MIN_VALUE;
                    }
        		    String token = AppPreference.readGcmTokens(mContext)[index];
        		    reqOk = mC2CProcess.
                    		    setNotification(token,
												mPeerId,
												mPeer.getAccount(),
												mPeer.getPassword(),
												4,
												getApplicationContext().getPackageName());
                    Log.d(TAG, "GCM : setting notification peerId=" + mPeerId);
                } else {
        		    reqOk = mC2CProcess.
        				    setC2CNotification(mC2CProcess.getRegisterUid(),
								    mPeerId,
								    mPeer.getAccount(),
								    mPeer.getPassword(),
								    4,
								    getApplicationContext().getPackageName());
                    Log.d(TAG, "IPNS : setting notification, " + mPeerId + " (" + reqOk + ")");
        		}

        		// A negative request code becomes the result without waiting. Otherwise the thread
        		// waits up to 30 seconds for receiveProtocolMessage to call notifyAll, then reads
        		// mResult.
        		if(reqOk < 0) {
        			ret = reqOk;
        		} else {
        			synchronized(this) {
        				try {
							/* Wait for setting notification message reply */
        					wait(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ret = mResult;
        			}
        		}
        	} else {
        		// Null means registration never completed, and onPostExecute then shows only a
        		// toast.
        		ret = null;
        	}

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog and the callback are removed first, whatever the result.
            if(this.mProgressDialog.isShowing()) {
            	this.mProgressDialog.dismiss();
            }

            mC2CProcess.removeProtocolMessageCallback(this);
            mC2CProcess = null;

            // Null gives a toast, negative and positive codes give a retry dialog, and 0 returns
            // the peer to the caller with RESULT_OK.
            if(result != null) {
                if(result.intValue() < 0) {
                    // MIN_VALUE comes from a missing token or from a wait that ended with no
                    // reply; for example, such a result with type 0 shows the token message.
                    if(result.intValue() == Integer.MIN_VALUE) {
                        if(AppPreference.getNotificationType(mContext) == 0) {
                            showFailDialog(getString(R.string.Can_not_get_GCM_token));
                        } else {
                            showFailDialog(getString(R.string.Can_not_set_notification));
                        }
					} else {
						showFailDialog(getString(R.string.Set_notification_fail) + " (" + result + ")");
					}
                } else if(result.intValue() > 0) {
                	String msg;
                	// Positive codes come from message 30. Codes 5, 9, 30, 31 and 1 get their own
                	// text and any other code gets a generic one, each with the number appended.
                	if(5 == result.intValue()) {
                		msg = "Server no response (" + result + ")";
                	} else if(9 == result.intValue()) {
                		msg = "Remote unreached (" + result + ")";
                	} else if(30 == result.intValue()) {
                		msg = "No resource (" + result + ")";
                	} else if(31 == result.intValue()) {
                		msg = "Server fail (" + result + ")";
                	} else if(1 == result.intValue()) {
                		msg = "Error occur (" + result + ")";
        			} else {
        				msg = "Set notification fail (" + result + ")";
        			}

                    showFailDialog(msg);
                } else {
                	setResult(Activity.RESULT_OK,
							  new Intent().putExtra(PEER_TAG, (Parcelable) mPeer));
                }
            } else {
                Toast.makeText(mContext, "no register, notification not setting", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
