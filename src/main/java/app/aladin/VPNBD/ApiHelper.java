/*
 * Builds Retrofit service proxies that share one OkHttpClient and convert bodies with
 * ToStringConverterFactory. The base URL starts as a fixed default and can be replaced through
 * setBaseUrl. Each getServerApi call builds a fresh Retrofit from the current URL.
 */
package app.aladin.VPNBD;

import android.text.TextUtils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class ApiHelper {
    private static final String TAG = ApiHelper.class.getSimpleName();

    private OkHttpClient okHttpClient;
    private String baseUrl;

    public static final String MEDIA_TYPE_IMAGE = "image/*";

    public ApiHelper(OkHttpClient okHttpClient) {
        baseUrl = "http://google.com/";
        this.okHttpClient = okHttpClient;
    }

    private Retrofit getRetrofit(String baseUrl) {
        // A null or empty argument falls back to the stored base URL.
        baseUrl = TextUtils.isEmpty(baseUrl) ? this.baseUrl : baseUrl;
        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
    }

    private <T> T getApi(Class<T> serverClass) {
        // A new Retrofit is built on every call, so a later setBaseUrl affects only proxies
        // created after it.
        return getRetrofit(baseUrl).create(serverClass);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ServerApi getServerApi() {
        return getApi(ServerApi.class);
    }
}
