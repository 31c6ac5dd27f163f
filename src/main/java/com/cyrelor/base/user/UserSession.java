package com.cyrelor.base.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrelor.base.net.models.User;
import com.google.gson.Gson;

import java.util.Observable;

/**
 * The signed-in user, kept in preferences so it survives a restart. Observers hear every sign-in
 * and sign-out.
 */
public class UserSession extends Observable {
    private static UserSession instance;

    private final Context context;
    private final SharedPreferences prefs;
    private User user;

    private UserSession(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        String json = prefs.getString("user", null);
        user = json == null ? null : new Gson().fromJson(json, User.class);
    }

    /**
     * One session per running application.
     */
    public static synchronized UserSession getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new UserSession(appContext);
        }
        return instance;
    }

    /**
     * Signs the user in, or out with null.
     */
    public void setUser(User user) {
        synchronized (this) {
            this.user = user;
            prefs.edit().putString("user", user == null ? null : new Gson().toJson(user)).apply();
        }
        setChanged();
        notifyObservers();
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    public synchronized String getEmail() {
        return user == null ? null : user.email;
    }

    public synchronized String getName() {
        return user == null ? null : user.name;
    }

    /**
     * Authors see the development tools.
     */
    public synchronized boolean isDeveloper() {
        return user != null && user.isAuthor();
    }
}
