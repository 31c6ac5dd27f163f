/*
 * Holds one shared Retrofit ApiClient and rebuilds it, with a fresh cookie manager over the
 * persistent store, whenever the configured base URL differs from the one it was built for.
 * Responses are delivered on the main thread, and logout uses the same client to end the session
 * before wiping the stored cookies. getApiClient and clearCookies share the class lock, so a
 * rebuild cannot swap cookieManager while cookies are being cleared.
 */
package com.cyrelor.base.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrelor.base.Application;
import com.cyrelor.base.net.cookie.PersistentCookieStore;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.CategoryDeserializer;
import com.cyrelor.base.user.UserSession;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.Executor;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one ApiClient for the base URL in the settings. The session cookie is kept by
 * PersistentCookieStore, so a signed-in session survives a restart.
 */
public final class ApiClientFactory {
    private static ApiClient apiClient;
    private static String clientUrl;
    private static CookieManager cookieManager;

    private ApiClientFactory() {}

    public static synchronized ApiClient getApiClient(Context context) {
        String baseUrl = Application.settings.getBaseUrl();
        // Comparing with clientUrl makes a change of base URL in the settings take effect on the
        // next call, when the client and its cookie manager are built anew.
        if (apiClient == null || !baseUrl.equals(clientUrl)) {
            cookieManager = new CookieManager(new PersistentCookieStore(context.getApplicationContext()),
                    CookiePolicy.ACCEPT_ALL);
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Category.class, new CategoryDeserializer())
                    .setDateFormat("yyyy-MM-dd")
                    .create();
            // Retrofit's callbacks are posted to the main looper, so onResponse and onFailure of
            // this client run on the UI thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            apiClient = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(ApiClient.class);
            clientUrl = baseUrl;
        }
        return apiClient;
    }

    /**
     * Ends the session on the backend, then forgets the cookie. The user is signed out locally at
     * once, with their subscriptions, which notifies the session's observers.
     */
    public static void logout(Context context) {
        final Context appContext = context.getApplicationContext();
        // The cookies are cleared only after the request has finished, whether it succeeded or
        // failed, so the sign-out request itself still carries the session cookie.
        getApiClient(appContext).signOut().enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                clearCookies();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                clearCookies();
            }
        });
        ((Application) appContext).setUserSubscriptions(null);
        UserSession.getInstance(appContext).setUser(null);
    }

    private static synchronized void clearCookies() {
        cookieManager.getCookieStore().removeAll();
    }
}
