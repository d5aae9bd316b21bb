package me.getscreen.agent;

/**
 * A change that MainService reports to its listener. The codes are read by
 * GetscreenModel.doUpdateEvent.
 */
public class GetscreenEvent {
    public int cmd, value;

    public GetscreenEvent(int cmd, int value) {
        this.cmd = cmd;
        this.value = value;
    }
}
