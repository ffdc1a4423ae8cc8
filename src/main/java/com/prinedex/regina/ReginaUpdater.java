/*
 * Shows one update record taken from the launching intent (icon, name, server version and date,
 * change log) and, on OK, asks for confirmation before starting an UpdaterTask for that record
 * alone. The confirmation text depends on whether the record carries a reset list, whether the app
 * is installed yet, and on a mobile-data warning that a connectivity receiver keeps current while
 * the activity is resumed. mResult records whether the task was started; onActivityResult hands it
 * back to the caller and finishes once the package-installation request returns. The receiver is
 * registered in onResume and unregistered in onPause, so those two calls must stay paired.
 */
package com.prinedex.regina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReginaUpdater extends Activity {

    public static final String TAG = "ReginaUpdater";
    private XMLRecord mSelectedRecord;
    /**
     * RESULT_CANCELED until the dialog's OK actually starts the task; it also keeps a second OK
     * tap from starting a second task.
     */
    public int mResult;

    // caution for the charging by 3g network, empty until a mobile network connects
    private String mWarn3gCharge = "";

    // monitor the network type
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            NetworkInfo info = (NetworkInfo)bundle.getParcelable("networkInfo");
            // Only connected states change the warning, so a disconnect keeps whatever warning the
            // last connection set.
            if (info.isConnected()) {
                switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    mWarn3gCharge = getString(R.string.ru_warning_3g);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    mWarn3gCharge = "";
                default:
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updater);
        setTitle(getString(R.string.ru_title));

        Bundle bundle = getIntent().getExtras();
        // Every later step reads this record, so the launching intent must carry it under the
        // "XMLRECORD" key.
        mSelectedRecord = (XMLRecord)bundle.get("XMLRECORD");

        ImageView appIconView = (ImageView)findViewById(R.id.appIcon);
        // An app that is not installed yet has no icon to look up, so the catch shows the default
        // activity icon instead.
        try {
            appIconView.setImageDrawable(getPackageManager().getApplicationIcon(mSelectedRecord.getPackageName()));
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            appIconView.setImageDrawable(getPackageManager().getDefaultActivityIcon());
        }

        TextView appNameView = (TextView)findViewById(R.id.appName);
        appNameView.setText(mSelectedRecord.getAppName());

        TextView releaseInfoView = (TextView)findViewById(R.id.releaseInfo);
        String version = mSelectedRecord.getServerVersionName();
        String date = mSelectedRecord.getDate();
        // Keeps only the first ten characters of the date, so a longer timestamp shows its leading
        // part; a date shorter than ten characters makes substring throw.
        releaseInfoView.setText(version + " / " + date.substring(0, 10));

        TextView changeLogView = (TextView)findViewById(R.id.changeLog);
        changeLogView.setText(mSelectedRecord.getChangeLog());

        Button okButton = (Button)findViewById(R.id.OK);
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // create user selectable message dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(ReginaUpdater.this)
                .setIcon(R.drawable.tiffany_icon)
                .setTitle(getString(R.string.ru_alert_title));

                // A non-null reset list marks a reset command, which takes the reset message
                // instead of the install or upgrade text.
                ArrayList<String> resetList = mSelectedRecord.getResetList();

                /*
                 * case 1: reset command
                 */
                if (resetList != null) {
                    // mWarn3gCharge is empty unless the last connection was mobile, so the warning
                    // prefix only appears on mobile data.
                    builder.setMessage(mWarn3gCharge + getString(R.string.ru_warning_reset) + "?");
                }
                /*
                 * case2: install or upgrade
                 */
                else {
                    // install
                    switch (mSelectedRecord.getCurrentVersionCode()) {
                    // The current version code holds NOT_INSTALLED_YET when the package is absent,
                    // which selects the install wording.
                    case ReginaCheckForUpdate.NOT_INSTALLED_YET:
                        builder.setMessage(mWarn3gCharge + String.format(getString(R.string.ru_warning_install)
                                , mSelectedRecord.getAppName(), mSelectedRecord.getServerVersionName()));
                        break;

                    // upgrade
                    default:
                        // The upgrade text joins two formats: the first takes the installed
                        // version name, the second takes the app name and server version joined by
                        // a space.
                        builder.setMessage(mWarn3gCharge + String.format(getString(R.string.ru_warning_update_former)
                                , mSelectedRecord.getCurrentVersionName()) + String.format(getString(R.string.ru_warning_update_latter)
                                        , mSelectedRecord.getAppName() + " " + mSelectedRecord.getServerVersionName()));
                        break;
                    }
                }

                // Reset every time the dialog opens, so each new confirmation can start the task
                // even after an earlier one was refused.
                mResult = Activity.RESULT_CANCELED;
                builder
                .setPositiveButton(getString(R.string.ru_btn_ok),
                        new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first OK sets RESULT_OK, so repeated taps skip this block and only
                        // one UpdaterTask is created.
                        if (mResult != Activity.RESULT_OK) {
                            mResult = Activity.RESULT_OK;

                            ArrayList<XMLRecord> updateList = new ArrayList<XMLRecord>();
                            updateList.add(mSelectedRecord);

                            // check the state of external storage
                            if (isMediaMounted()) {
                                UpdaterTask task = new UpdaterTask(updateList, ReginaUpdater.this);
                                task.execute();
                            } else {
                                mResult = Activity.RESULT_CANCELED;
                                RUtils.showToast(ReginaUpdater.this, getString(R.string.ru_warning_sdcard));
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.ru_btn_cancel), null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Button cancelButton = (Button)findViewById(R.id.Cancel);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mResult = Activity.RESULT_CANCELED;
                // finish() without setResult gives the caller the default RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the package-installation request ends the activity, and the result sent back is
        // mResult whatever resultCode the installer reported.
        if (requestCode == UpdaterTask.PACKAGE_INSTALLATION) {
            setResult(mResult);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Matches the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        super.onResume();
    }

    protected boolean isMediaMounted() {
        // Only the MEDIA_MOUNTED state counts, so read-only or shared storage is reported as not
        // mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
