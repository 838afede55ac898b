// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// the chat window's look.
package com.qiyukf.unicorn.api;

import java.io.Serializable;

public class UICustomization implements Serializable {
    public int screenOrientation;
    public boolean hideAudio;
    public boolean hideEmoji;
    public boolean hideKeyboardOnEnterConsult;
    public String editTextHint;
    public int titleBackgroundColor;
    public int statusBarColor;
    public int titleBarStyle;
    public boolean titleCenter;
    public boolean hideLeftAvatar;
    public boolean hideRightAvatar;
    public float tipsTextSize;
    public int tipsTextColor;
    public int textMsgColorLeft;
    public int textMsgColorRight;
    public float textMsgSize;
}
