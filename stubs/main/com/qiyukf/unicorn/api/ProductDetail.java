// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// a product card that can be sent into the chat (only stored and read back by the app).
package com.qiyukf.unicorn.api;

import java.io.Serializable;

public class ProductDetail implements Serializable {
    public String title;
    public String desc;
    public String note;
    public String picture;
    public String url;
}
