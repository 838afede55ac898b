package model;

/**
 * The item that app.listener's ItemSelectListener and ItemCheckedListener receive. No file reads a
 * member of it, so it declares none.
 */
public class ChatItem {
}
