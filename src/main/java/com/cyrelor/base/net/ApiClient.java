package com.cyrelor.base.net;

import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.PurchaseParams;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * The backend's REST API. The session travels in a cookie.
 */
public interface ApiClient {

    @GET("config")
    Call<AppConfig> config();

    @GET("works/{id}")
    Call<Work> work(@Path("id") String workId);

    @GET("series/{id}")
    Call<Series> series(@Path("id") String seriesId);

    @GET("categories/{id}")
    Call<Category> category(@Path("id") String id);

    @GET("collections/{id}")
    Call<Collection> collection(@Path("id") String id);

    @GET("bundles/{id}")
    Call<ItemBundle> bundle(@Path("id") String id);

    @GET("search")
    Call<Collection> search(@Query("q") String query);

    /** The signed-in user's purchases under "series", "works" and "bundles". */
    @GET("user/purchases")
    Call<Map<String, List<Item>>> cloudPurchased();

    @GET("user/subscriptions")
    Call<List<UserSubscription>> getUserSubscriptionData();

    @POST("user/signup")
    Call<User> signUp(@Body SignupParams params);

    @POST("user/signin")
    Call<User> signIn(@Body SigninParams params);

    @POST("user/signout")
    Call<Void> signOut();

    @POST("user/reset-password")
    Call<ErrorResponse> resetPassword(@Body ResetPasswordParams params);

    /** Records the claim of a free item for the signed-in user. */
    @POST("purchases/free")
    Call<CyrelorPurchase> claimFree(@Body FreePurchaseParams params);

    /** Records a store purchase (its SKU, original JSON and signature) for the signed-in user. */
    @POST("purchases")
    Call<CyrelorPurchase> purchase(@Body PurchaseParams params);

    /** The work's package (a zip); refused unless the user owns or has claimed it. */
    @Streaming
    @GET("works/{id}/package")
    Call<ResponseBody> workPackage(@Path("id") String workId);

    @FormUrlEncoded
    @POST("devices")
    Call<Void> registerDevice(@Field("token") String token);
}
