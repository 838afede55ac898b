/*
 * Callback that receives a ChatItem and its new checked state.
 */
package app.listener;

import model.ChatItem;

import org.jetbrains.annotations.NotNull;

public interface ItemCheckedListener {

  void onItemCheckedChanged(@NotNull ChatItem item, boolean checked);

}
