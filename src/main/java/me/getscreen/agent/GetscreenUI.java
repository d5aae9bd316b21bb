/*
 * Actions the agent's screens ask for: exit, session, login, name, sharing, view-only and
 * file-download settings, permission requests and session refresh.
 */
package me.getscreen.agent;

public interface GetscreenUI {

    void exit();

    void refreshOnlyView();

    void stopSession();

    void login(String login);

    void logout();

    boolean shareLink(int intentCode);

    void setName(String name);

    void setOnlyView(boolean isOnlyView);

    void setFileDownload(boolean isAllowed);

    void requestPermissionCapture();

    void requestPermissionInput();

    void requestPermissionStorage();

    void requestPermissionSAW();

    void updateSessions();

}
