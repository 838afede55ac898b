// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry): one push
// message as the SDK hands it to receivers.
package com.zenrodor.core;

public class ZenroDorMessage {
    private final String title;
    private final String description;
    private final String platform;
    private final String payload;
    private final boolean passThrough;

    public ZenroDorMessage(String title, String description, String platform, String payload, boolean passThrough) {
        this.title = title;
        this.description = description;
        this.platform = platform;
        this.payload = payload;
        this.passThrough = passThrough;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Name of the push platform that delivered the message. */
    public String getPlatform() {
        return platform;
    }

    public String getPayload() {
        return payload;
    }

    /** True for a pass-through (data) message, false for a notification shown by the system. */
    public boolean isPassThrough() {
        return passThrough;
    }

    @Override
    public String toString() {
        return "ZenroDorMessage{title=" + title + ", description=" + description + ", platform=" + platform
                + ", payload=" + payload + ", passThrough=" + passThrough + "}";
    }
}
