/*
 * Callback that receives the ChatItem when it is selected.
 */
package app.listener;

import model.ChatItem;

import org.jetbrains.annotations.NotNull;

public interface ItemSelectListener {

  void onItemSelected(@NotNull ChatItem item);

}
