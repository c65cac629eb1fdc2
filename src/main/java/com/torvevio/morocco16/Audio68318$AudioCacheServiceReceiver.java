package com.torvevio.morocco16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * host is package-private and has no constructor to set it; onReceive takes no action.
 */
public class Audio68318$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio68318 host;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
