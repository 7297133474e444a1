package com.norroto;

public class NorrotoContext {

    private static String currentUserLogin;

    private static String currentUserPassword;

    public static String getCurrentUserLogin() {
        return currentUserLogin;
    }

    public static String getCurrentUserPassword() {
        return currentUserPassword;
    }

    /**
     * AuthenticationManager sets the user of the last login, or null when it was refused.
     */
    public static void setCurrentUser(String login, String password) {
        currentUserLogin = login;
        currentUserPassword = password;
    }

    /**
     * The app's files folder, where DownloadQueue's openFileOutput works too.
     */
    public static String getFilePath(String fileId) {
        return NorrotoApplication.getContext().getFilesDir() + "/" + fileId;
    }

    public static String getWebsiteUrl(String path) {
        return NorrotoApplication.getContext().getString(R.string.website_url) + path;
    }
}
