/*
 * Builds the Retrofit clients and declares the HTTP endpoints the app calls. createRetrofit wraps
 * createHttpClient. That client trusts only the certificates bundled in R.raw.cert for every base
 * URL except the Weibo one. Responses are parsed by Gson and handed back through a main-thread
 * executor. Callers create a service from one of the nested interfaces on the returned Retrofit,
 * and each call posts form or multipart fields to a path resolved against that base URL.
 */
package com.renterel.app.util;

import android.os.Handler;
import android.os.Looper;

import com.renterel.app.R;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.data.source.remote.model.BaseResponse;
import com.renterel.app.data.source.remote.model.MatteResponse;
import com.renterel.app.data.source.remote.model.WeiBoResponse;

import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class ApiFactory {

    public static OkHttpClient createHttpClient(String baseUrl) {
        SSLSocketFactory sslSocketFactory;
        try {
            // The bundled certificate file is parsed on every call, before the base URL is
            // checked, so a bad or empty resource throws here even when the Weibo client is being
            // built.
            X509TrustManager trustManager = SslUtils.loadTrustManager(FaceAssets.openRawStream(R.raw.cert));

            sslSocketFactory = SslUtils.createSocketFactory(trustManager);

        } catch (GeneralSecurityException e) {
            // The checked failure from loadTrustManager is rethrown unchecked, so client creation
            // stops here and no client is returned.
            throw new RuntimeException(e);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(120L, TimeUnit.SECONDS).writeTimeout(120L, TimeUnit
                .SECONDS).readTimeout(120L, TimeUnit.SECONDS);
        // Requests to the Weibo base URL keep OkHttp's default trust of the system certificate
        // authorities; every other host is checked only against the bundled certificates.
        if (!ServiceFactory.getWeiboBaseUrl().equals(baseUrl)){
            builder.sslSocketFactory(sslSocketFactory).hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Hostname matching is delegated to the platform's default verifier, so only
                    // the trust source differs from the default setup.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        }

        return builder.build();
    }

    /**
     * Each call builds a fresh OkHttpClient, so Retrofit instances made here share no connection
     * pool.
     */
    public static Retrofit createRetrofit(String baseUrl) {
        // Callbacks run on the main thread, as Retrofit does on Android.
        return new Retrofit.Builder().baseUrl(baseUrl).client(createHttpClient(baseUrl)).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // A new Handler is made for each callback; it only needs the main Looper,
                        // which exists in every Android app process.
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                }).build();
    }

    public interface AndroidAlbumApi {
        /**
         * Fields are sent form-url-encoded, and imageData is a String, so the caller must turn the
         * image into text before calling.
         */
        @FormUrlEncoded
        @POST("collectAndroidAlbumEmotionHDImage")
        Call<BaseResponse> collectAlbumImage(@Field("authorityKey") String authorityKey,
                                             @Field("userID") String userID,
                                             @Field("fileName") String fileName,
                                             @Field("imageData") String imageData,
                                             @Field("device") String device);
    }

    public interface AndroidCameraApi {
        @FormUrlEncoded
        @POST("collectAndroidCameraEmotionHDImage")
        Call<BaseResponse> collectCameraImage(@Field("authorityKey") String authorityKey,
                                              @Field("userID") String userID,
                                              @Field("fileName") String fileName,
                                              @Field("imageData") String imageData,
                                              @Field("device") String device);
    }

    public interface FeedbackApi {
        @FormUrlEncoded
        @POST("feedbackRelevant/getUserOpinion")
        Call<BaseResponse> submitFeedback(@Field("authorityKey") String authorityKey,
                                          @Field("systemFlag") int systemFlag,
                                          @Field("opinion") String opinion);
    }

    public interface WeiboUploadApi{
        /**
         * The file part takes its form name from the MultipartBody.Part itself, while the text
         * parts are named by their annotations.
         */
        @Multipart
        @POST("upload.json")
        Call<WeiBoResponse> uploadImage(@Part("access_token") RequestBody token,
                                        @Part("status") RequestBody text,
                                        @Part MultipartBody.Part file,
                                        @Part("source") RequestBody wb_source);
    }

    public interface MatteApi {
        @FormUrlEncoded
        @POST("tool/ImgMat")
        Call<MatteResponse> matteImage(@Field("authorityKey") String authorityKey,
                                       @Field("rgbaImageName") String rgbaImageName,
                                       @Field("rgbaImageData") String rgbaImageData);
    }
}
