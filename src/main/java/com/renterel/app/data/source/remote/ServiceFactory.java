/*
 * Builds Retrofit clients for the app server and exposes its form-encoded POST routes as RxJava 1
 * Observables. Each getter makes a new Retrofit from ApiFactory and reads the server URL
 * preference at that moment. A changed server_url therefore takes effect on the next getter call,
 * while services already built keep their old base URL. Every route takes an authorityKey form
 * field. The module routes answer with RemoteModuleList, the sign route with ExpressionSign and
 * the log route with LogStatus.
 */
package com.renterel.app.data.source.remote;

import com.renterel.app.R;
import com.renterel.app.common.AppContext;
import com.renterel.app.data.source.remote.model.ExpressionSign;
import com.renterel.app.data.source.remote.model.LogStatus;
import com.renterel.app.data.source.remote.model.RemoteModuleList;
import com.renterel.app.util.ApiFactory;
import com.renterel.app.util.Prefs;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * The app server's services (module list, download sign, usage log) as RxJava Observables. The
 * base URLs are settings: the "server_url" and "weibo_url" preferences, by default
 * R.string.server_url and R.string.weibo_url.
 */
public class ServiceFactory {

    /**
     * Public and not final, so its value can be reassigned at run time.
     */
    public static String apiKey = "renterel_android";

    public static final String PREF_SERVER_URL = "server_url";
    public static final String PREF_WEIBO_URL = "weibo_url";

    public static String getBaseUrl() {
        // Prefs returns an Object, which is cast here to String; the string resource is passed as
        // the default.
        return (String) Prefs.getPref(AppContext.appContext, PREF_SERVER_URL, AppContext.appContext.getString(R.string.server_url));
    }

    public static String getWeiboBaseUrl() {
        return (String) Prefs.getPref(AppContext.appContext, PREF_WEIBO_URL, AppContext.appContext.getString(R.string.weibo_url));
    }

    /**
     * ApiFactory's Retrofit with RxJava calls; each service gets a new client, a retried one too.
     */
    private static Retrofit createRetrofit() {
        // The RxJava call adapter lets interface methods return Observables; each such Observable
        // sends its request when subscribed, and again for every new subscription.
        return ApiFactory.createRetrofit(getBaseUrl()).newBuilder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).build();
    }

    public static ModuleService getModuleService(boolean retried) {
        return createRetrofit().create(ModuleService.class);
    }

    public static ModulesApi getModulesApi() {
        return createRetrofit().create(ModulesApi.class);
    }

    public static ExpressionSignApi getExpressionSignApi() {
        return createRetrofit().create(ExpressionSignApi.class);
    }

    public static LogService getLogService() {
        return createRetrofit().create(LogService.class);
    }

    public interface ModuleService {
        @FormUrlEncoded
        @POST("expressionTemplate/getList")
        Observable<RemoteModuleList> getModules(@Field("authorityKey") String authorityKey);
    }

    /**
     * Same route as ModuleService, with the btid and ortm form fields added; RemoteModule rows
     * carry the same two fields.
     */
    public interface ModulesApi {
        @FormUrlEncoded
        @POST("expressionTemplate/getList")
        Observable<RemoteModuleList> getModuleItems(@Field("authorityKey") String authorityKey,
                                                    @Field("btid") String btid,
                                                    @Field("ortm") String ortm);
    }

    public interface ExpressionSignApi {
        @FormUrlEncoded
        @POST("expressionTemplate/getSign")
        Observable<ExpressionSign> getExpressionSign(@Field("authorityKey") String authorityKey);
    }

    public interface LogService {
        @FormUrlEncoded
        @POST("log/report")
        Observable<LogStatus> report(@Field("authorityKey") String authorityKey, @Field("uuid") String uuid);

        /**
         * Same route as the two-field report, with an extra form field.
         */
        @FormUrlEncoded
        @POST("log/report")
        Observable<LogStatus> report(@Field("authorityKey") String authorityKey, @Field("uuid") String uuid,
                                     @Field("extra") String extra);
    }
}
