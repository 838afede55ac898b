// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// told when a link inside a chat message is tapped.
package com.qiyukf.unicorn.api;

import android.content.Context;

public interface OnMessageItemClickListener {
    void onURLClicked(Context context, String url);
}
