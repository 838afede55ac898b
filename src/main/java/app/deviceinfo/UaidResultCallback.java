/*
 * Fetch callback that applies the result to whatever object DeviceInfoCollector.info references
 * when the callback runs, so the result reaches the newest snapshot.
 */
package app.deviceinfo;

import app.listener.ItemSelectListener;

import uaid.ChatItem;

public final class UaidResultCallback implements ItemSelectListener {
    public UaidResultCallback() {
    }

    @Override
    public void onItemSelected(ChatItem uaidResult) {
        DeviceInfoCollector.info.applyUaidResult(uaidResult);
    }
}
