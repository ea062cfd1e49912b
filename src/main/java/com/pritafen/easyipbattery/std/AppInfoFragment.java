/*
 * Shows app, SDK and registration details on an info screen and lets the user switch the
 * registration server or the notification type, with each switch re-registering through the C2C
 * layer. onResume fills the version labels, refreshes the server, account and notification text
 * through updateText, sets the online/offline label through checkRegistrationState and subscribes
 * mC2CRegisterEvent to protocol messages; onPause unsubscribes it. Both dialog listeners save the
 * new choice and clear per-peer notification flags through Application.setNotificationPeerId. They
 * then reset notifications, load or create the stored account and call register on a worker
 * thread, and finally refresh the labels on the UI thread.
 */
package com.pritafen.easyipbattery.std;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvevia.c2c.C2CHandle;
import com.pritafen.common.AppPreference;
import com.pritafen.common.AppStorage;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CAccount;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.R;

import java.io.File;

public class AppInfoFragment extends Fragment {

    private static final String TAG = AppInfoFragment.class.getSimpleName();

    /**
     * Label views bound in onCreateView; onResume, updateText, checkRegistrationState and both
     * listeners write into them, and the fragment lifecycle runs onCreateView before onResume.
     */
    private TextView mAppVer, mC2CVer, mRegSrv, mRegAcc, mRegState;
    private TextView mDeclaration, mImpressum, mNotify;

    /**
     * Created once in onCreate, so onPause passes removeProtocolMessageCallback the same object
     * that onResume added.
     */
    private C2CRegisterEvent mC2CRegisterEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "app info fragment, onCreateView called");
        View rootView = inflater.inflate(R.layout.info, container, false);

        mAppVer = (TextView) rootView.findViewById(R.id.info_app_ver);
        mC2CVer = (TextView) rootView.findViewById(R.id.info_c2c_ver);
        mRegSrv = (TextView) rootView.findViewById(R.id.info_reg_srv);
        mRegAcc = (TextView) rootView.findViewById(R.id.info_reg_acc);
        mRegState = (TextView) rootView.findViewById(R.id.info_reg_state);

        mDeclaration = (TextView) rootView.findViewById(R.id.info_declaration);
        // startActivity gets About.INDEX_DECLARATION under About.ABOUT_TAG, and
        // overridePendingTransition is called straight after it so the slide animation replaces
        // the default transition; the impressum row below differs only in the index.
        mDeclaration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), About.class).putExtra(About.ABOUT_TAG, About.INDEX_DECLARATION));
                getActivity().overridePendingTransition(R.anim.activity_move_right_in,
                        R.anim.activity_move_right_out);
            }
        });

        mImpressum = (TextView) rootView.findViewById(R.id.info_impressum);
        mImpressum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), About.class).putExtra(About.ABOUT_TAG, About.INDEX_IMPRESSUM));
                getActivity().overridePendingTransition(R.anim.activity_move_right_in,
                        R.anim.activity_move_right_out);
            }
        });

        // One listener instance serves both the button and the dialog it opens, so its mSelected
        // carries the choice from list taps to the OK press.
        View srvBtn = rootView.findViewById(R.id.info_srv_change);
        srvBtn.setOnClickListener(new ButtonClickListener());

        mNotify = (TextView) rootView.findViewById(R.id.info_notification_type);
        View notifyBtn = rootView.findViewById(R.id.info_notification_change);
        notifyBtn.setOnClickListener(new ButtonNotifyClickListener());

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mC2CRegisterEvent = new C2CRegisterEvent();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "app info fragment, onResume called");
        super.onResume();

        // Shown unchanged if the package lookup throws NameNotFoundException; otherwise
        // versionName "1.4", module text "Std" and versionCode 27 give "1.4 Std (Build 27)".
        String version = "Get Error";

        try {
            PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            String moduleName = getString(R.string.app_module);
            String versionName = pkgInfo.versionName;
            String versionCode = String.valueOf(pkgInfo.versionCode);

            version = versionName + " " + moduleName + " (Build " + versionCode + ")";

        } catch (PackageManager.NameNotFoundException e) {
        }

        // The SDK version from C2CHandle is appended in parentheses after the fixed prefix.
        String c2cVer = "2.2.3 (SDK : " + C2CHandle.getInstance().getSDKVersion() + ")";
        // Only the text before the first '@' is shown, so "abc@host1" shows "abc"; a uid without
        // '@' is shown whole.
        String regAcc = C2CProcess.getInstance().getRegisterUid().split("@")[0];

        mAppVer.setText(version);
        mC2CVer.setText(c2cVer);
        mRegAcc.setText(regAcc);

        // updateText rewrites the account label as well and adds the server name and notification
        // text, then checkRegistrationState sets the status from C2CHandle.
        updateText();
        checkRegistrationState();
        // listen for the registration result messages (3 and 4)
        C2CProcess.getInstance()
                .addProtocolMessageCallback(mC2CRegisterEvent, new int[]{3, 4});
    }

    @Override
    public void onPause() {
        Log.v(TAG, "app info fragment, onPause called");
        super.onPause();
        // Removing the callback here pairs with the add in onResume, so each resume adds it again
        // only after the matching pause removed it.
        C2CProcess.getInstance().removeProtocolMessageCallback(mC2CRegisterEvent);
    }

    /**
     * Sets the status label from C2CHandle.isRegistrationDone: Online in the green style color,
     * otherwise Offline in red. In the online branch a NullPointerException, for example from a
     * null getActivity() passed to ContextCompat.getColor, is logged and the label keeps the text
     * set just before.
     */
    private void checkRegistrationState() {
        if (C2CHandle.getInstance().isRegistrationDone()) {
            try {
                mRegState.setText(getString(R.string.Online));
                mRegState.setTextColor(ContextCompat.getColor(getActivity(), R.color.style_text_green));
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException:" + e.toString());
            }
            Log.v(TAG, "state updated, registration done");
        } else {
            mRegState.setText(getString(R.string.Offline));
            mRegState.setTextColor(Color.RED);
            Log.v(TAG, "state updated, registration fail");
        }
    }

    /**
     * The saved server index is used as a position in R.array.RegServerName, so it must lie within
     * that array; index 2 shows the third name. Notification type 0 picks the first label and any
     * other value the second. A NullPointerException, such as from a null activity, is logged and
     * skips the remaining label updates.
     */
    private void updateText() {
        try {
            int serverListIndex = AppPreference.readServerListIndex(getActivity());
            String regSrv = getResources().getStringArray(R.array.RegServerName)[serverListIndex];
            mRegSrv.setText(regSrv);

            String regAcc = C2CProcess.getInstance().getRegisterUid().split("@")[0];
            mRegAcc.setText(regAcc);

            if (AppPreference.getNotificationType(getActivity()) == 0) {
                mNotify.setText("Google Notification Service");
            } else {
                mNotify.setText("Jala Notification Service");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException:" + e.toString());
        }
    }

    /**
     * Handles the server-change button and, as the dialog's listener, both the row taps and OK;
     * Cancel has no listener, so it only closes the dialog and the saved index stays as it was.
     */
    private class ButtonClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

        /**
         * Row highlighted in the dialog; it starts at the saved index and follows each row tap
         * until OK uses it.
         */
        private int mSelected;

        @Override
        public void onClick(View v) {
            try {
                String[] serversName = getResources().getStringArray(R.array.RegServerName);
                int serverListIndex = AppPreference.readServerListIndex(getActivity());
                // Preset to the saved index so pressing OK without tapping a row re-registers with
                // the current server.
                mSelected = serverListIndex;

                // setCancelable(false) stops Back and outside taps from closing the dialog, so it
                // ends only through OK or Cancel.
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(serversName, serverListIndex, this)
                        .setPositiveButton(R.string.OK, this)
                        .setNegativeButton(R.string.Cancel, null)
                        .setCancelable(false).show();
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException:" + e.toString());
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For row taps which is the row position (0 or more), while BUTTON_POSITIVE is -1, so
            // the two cases cannot collide.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // The status shows the restarting text in red at once and changes again only when
                // checkRegistrationState runs after register returns.
                mRegState.setText(R.string.Restart_Dot3);
                mRegState.setTextColor(Color.RED);

                final ProgressDialog progress = ProgressDialog.show(getActivity(), null,
                        getString(R.string.Switch_Dot3));
                // Saving, the two-second wait and register run off the UI thread so the progress
                // dialog keeps drawing; the label updates are posted back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stays 0 if a NullPointerException interrupts the lookup and becomes
                        // Integer.MIN_VALUE if the package is not found; either value is then
                        // passed to getC2CRegisterDataFile.
                        int versionCode = 0;
                        try {
                            // The new index is saved before the version lookup, so it is already
                            // stored even if that lookup fails.
                            AppPreference.saveServerListIndex(getActivity(), mSelected);
                            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                                    getActivity().getPackageName(), 0);
                            versionCode = packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            versionCode = Integer.MIN_VALUE;
                            Log.e(TAG, "get build fail");
                        } catch (NullPointerException e) {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }

                        // Removes every known peer id from the stored notification set through
                        // Application.setNotificationPeerId with false.
                        try {
                            PeerManager peerManager = PeerManager.getInstance(getActivity());
                            Peer[] allPeer = peerManager.getPeers();
                            for (Peer item : allPeer) {
                                String peerId = item.getPeerId();
                                Application.setNotificationPeerId(getActivity(), peerId, false);
                            }
                        } catch (NullPointerException e) {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }

                        // Notifications are reset and the thread then waits 2000 ms before
                        // re-registering; an interrupt only prints the stack trace and the next
                        // steps run at once.
                        C2CHandle.getInstance().resetAllNotification();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        File c2cRegisterDataFile;
                        // The register data file is looked up with the app suffix and the build
                        // number found above.
                        c2cRegisterDataFile = AppStorage.getC2CRegisterDataFile(getActivity(), getString(R.string.app_suffix), versionCode);

                        String[] realServers = getResources().getStringArray(R.array.RegServerList);

                        String tempWebAddr = "";
                        // Bounds guard: with three entries and mSelected 3 the address stays empty
                        // instead of throwing.
                        if (realServers.length > mSelected) {
                            tempWebAddr = realServers[mSelected];
                        }

                        C2CProcess c2cProcess = C2CProcess.getInstance();
                        C2CAccount c2cAccount;
                        // A stored account is reused; only when reading it throws
                        // AppStorageException is a new uid generated for the chosen account
                        // domain, its password fetched and the pair saved. A failed save is only
                        // logged, and the new account is still used for this registration.
                        try {
                            c2cAccount = AppStorage.readC2CRegisterData(c2cRegisterDataFile);
                        } catch (AppStorage.AppStorageException e) {
                            String[] AccDomains = getResources().getStringArray(R.array.AccDomainList);

                            String tempAccDomains = "";
                            if (AccDomains.length > mSelected) {
                                tempAccDomains = AccDomains[mSelected];
                            }

                            String app_suffix = getString(R.string.app_suffix);
                            String generatedUID = c2cProcess.generateNewRegisterUid(app_suffix, tempAccDomains);

                            // Only the part before '@' is kept as the stored uid; the server
                            // address is appended again when registering.
                            String register_uid = generatedUID.split("@")[0];
                            String password = c2cProcess.getRegisterPasswordByUid(register_uid);
                            c2cAccount = new C2CAccount(register_uid, password);

                            try {
                                AppStorage.saveC2CRegisterData(c2cRegisterDataFile, c2cAccount);
                                Log.d(TAG, "save C2C register data success");
                            } catch (AppStorage.AppStorageException exc) {
                                Log.e(TAG, "save C2C register data fail");
                            }
                        }

                        // Stored uid "abc" with address "host1" gives "abc@host1"; with an empty
                        // address it becomes "abc@".
                        String register_uid = c2cAccount.getUid() + "@" + tempWebAddr;
                        String register_password = c2cAccount.getPassword();
                        c2cProcess.setRegisterData(tempWebAddr, register_uid, register_password);

                        // register follows setRegisterData so it runs with the address, uid and
                        // password just set.
                        c2cProcess.register();

                        try {
                            // The label refresh and progress.dismiss run on the UI thread; if
                            // getActivity() is null by now, the NullPointerException is logged and
                            // neither step runs.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateText();
                                    checkRegistrationState();
                                    progress.dismiss();
                                }
                            });
                        } catch (NullPointerException e) {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }
                    }
                }).start();
            } else {
                // Any value other than BUTTON_POSITIVE reaching here is a row position, recorded
                // as the pending choice.
                mSelected = which;
            }
        }
    }

    /**
     * Same flow as ButtonClickListener, but the choice is the notification type: OK stores it with
     * setNotificationType and re-registers with the already saved server index.
     */
    private class ButtonNotifyClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

        private int mSelected;

        @Override
        public void onClick(View v) {
            try {
                String[] NotificationList = getResources().getStringArray(R.array.NotificationList);
                int notificationType = AppPreference.getNotificationType(getActivity());
                // Preset to the saved type so pressing OK without tapping a row keeps the current
                // type.
                mSelected = notificationType;

                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(NotificationList, notificationType, this)
                        .setPositiveButton(R.string.OK, this)
                        .setNegativeButton(R.string.Cancel, null)
                        .setCancelable(false).show();
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException:" + e.toString());
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                mRegState.setText(R.string.Restart_Dot3);
                mRegState.setTextColor(Color.RED);

                final ProgressDialog progress = ProgressDialog.show(getActivity(), null,
                        getString(R.string.Switch_Dot3));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int versionCode = 0;
                        // Stays 0, the first server, if reading preferences throws
                        // NullPointerException; it then indexes RegServerList and AccDomainList
                        // below behind the same bounds guards.
                        int serverListIndex = 0;
                        try {
                            // The type is saved before the server index is read and before the
                            // package lookup, so it is stored even if that lookup fails.
                            AppPreference.setNotificationType(getActivity(), mSelected);
                            serverListIndex = AppPreference.readServerListIndex(getActivity());
                            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(
                                    getActivity().getPackageName(), 0);
                            versionCode = packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            versionCode = Integer.MIN_VALUE;
                            Log.e(TAG, "get build fail");
                        } catch (NullPointerException e) {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }

                        try {
                            PeerManager peerManager = PeerManager.getInstance(getActivity());
                            Peer[] allPeer = peerManager.getPeers();
                            for (Peer item : allPeer) {
                                String peerId = item.getPeerId();
                                Application.setNotificationPeerId(getActivity(), peerId, false);
                            }
                        } catch (NullPointerException e) {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }

                        C2CHandle.getInstance().resetAllNotification();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        File c2cRegisterDataFile;
                        c2cRegisterDataFile = AppStorage.getC2CRegisterDataFile(getActivity(), getString(R.string.app_suffix), versionCode);

                        String[] realServers = getResources().getStringArray(R.array.RegServerList);

                        String tempWebAddr = "";
                        // With two entries and serverListIndex 2 the address stays empty.
                        if (realServers.length > serverListIndex) {
                            tempWebAddr = realServers[serverListIndex];
                        }

                        C2CProcess c2cProcess = C2CProcess.getInstance();
                        C2CAccount c2cAccount;
                        try {
                            c2cAccount = AppStorage.readC2CRegisterData(c2cRegisterDataFile);
                        } catch (AppStorage.AppStorageException e) {
                            String[] AccDomains = getResources().getStringArray(R.array.AccDomainList);

                            String tempAccDomains = "";
                            if (AccDomains.length > serverListIndex) {
                                tempAccDomains = AccDomains[serverListIndex];
                            }

                            String app_suffix = getString(R.string.app_suffix);
                            String generatedUID = c2cProcess.generateNewRegisterUid(app_suffix, tempAccDomains);

                            String register_uid = generatedUID.split("@")[0];
                            String password = c2cProcess.getRegisterPasswordByUid(register_uid);
                            c2cAccount = new C2CAccount(register_uid, password);

                            try {
                                AppStorage.saveC2CRegisterData(c2cRegisterDataFile, c2cAccount);
                                Log.d(TAG, "save C2C register data success");
                            } catch (AppStorage.AppStorageException exc) {
                                Log.e(TAG, "save C2C register data fail");
                            }
                        }

                        // Same composition as in the server switch: stored uid, '@', then the
                        // address of the saved server.
                        String register_uid = c2cAccount.getUid() + "@" + tempWebAddr;
                        String register_password = c2cAccount.getPassword();
                        c2cProcess.setRegisterData(tempWebAddr, register_uid, register_password);

                        c2cProcess.register();

                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateText();
                                    checkRegistrationState();
                                    progress.dismiss();
                                }
                            });
                        } catch (NullPointerException e) {
                            Log.e(TAG, "NullPointerException:" + e.toString());
                        }


                    }
                }).start();
            } else {
                // A row tap only records the pending type; nothing is saved until OK.
                mSelected = which;
            }
        }
    }

    /**
     * Receives protocol messages while registered in onResume; for type 3 or 4 it re-runs
     * checkRegistrationState on the UI thread, ignoring processId, result and data, and every call
     * returns null.
     */
    private class C2CRegisterEvent implements C2CHandle.ProtocolMessageCallback {
        @Override
        public Object receiveProtocolMessage(int processId, int type, int result, Bundle data) {
            if (3 == type || 4 == type) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkRegistrationState();
                        }
                    });
                } catch (NullPointerException e) {
                    Log.e(TAG, "NullPointerException:" + e.toString());
                }
            }
            return null;
        }
    }
}
