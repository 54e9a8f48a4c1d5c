/*
 * Handles package install broadcasts that name this app's own package, taken from the data URI's
 * scheme-specific part. It ignores them when both FirstPageActivity and MainActivity report being
 * in the foreground. A replace opens FirstPageActivity, while an add is only logged.
 */
package com.altavex.asranehshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altavex.asranehshop.ui.FirstPageActivity;
import com.altavex.asranehshop.ui.MainActivity;

import java.util.Objects;

public class PackageInstalledReceiver extends BroadcastReceiver {
    String TAG = "PackageInstalledReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        assert intent.getData() != null;
        if((FirstPageActivity.isInForeground && MainActivity.inForeground) ||
                !context.getApplicationInfo().packageName.equals(intent.getData().getSchemeSpecificPart()))
            return;
        if (Objects.equals(intent.getAction(), "android.intent.action.PACKAGE_ADDED")) {
            Log.d(TAG,"Packege added");
        } else if (Objects.equals(intent.getAction(), "android.intent.action.PACKAGE_REPLACED")) {
            Log.d(TAG,"Packege replaced");

            Intent intent1 = new Intent();
            intent1.setClass(context, FirstPageActivity.class);
            // A receiver's context is not an activity, so the activity has to be started in a new
            // task.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        }
    }

}
