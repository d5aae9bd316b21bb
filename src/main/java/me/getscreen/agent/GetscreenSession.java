package me.getscreen.agent;

/**
 * One remote session: where the viewer came from and when it ran, in Unix seconds. While the
 * session is active, stop is moved forward to the current time.
 */
public class GetscreenSession {
    public String ip = "";
    public String country = "";
    public String city = "";
    public String browser = "";
    public long start;
    public long stop;
}
