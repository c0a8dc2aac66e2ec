package com.dallelor.smartwear.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client (Gson, OkHttp with the NetConstant timeouts) for all services. The base
 * address is the argument when given, else the system property "smartwear.backend", else DOMAIN.
 */
public class HttpClientManager {
    private static HttpClientManager instance;
    private final String baseUrl;
    private final Client client;

    private HttpClientManager(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(NetConstantKt.API_CONNECT_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(NetConstantKt.API_READ_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(NetConstantKt.API_WRITE_TIME_OUT, TimeUnit.SECONDS)
                .build();
        client = new Client(new Retrofit.Builder().baseUrl(baseUrl).client(okHttpClient)
                .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post) // as Retrofit does on Android; under Robolectric it cannot tell
                .addConverterFactory(GsonConverterFactory.create()).build());
    }

    public static synchronized HttpClientManager getInstance(String baseUrl) {
        String url = baseUrl != null ? baseUrl : System.getProperty("smartwear.backend", PamuUrlKt.DOMAIN);
        if (instance == null || !instance.baseUrl.equals(url)) instance = new HttpClientManager(url);
        return instance;
    }

    public Client getClient() {
        return client;
    }

    public static class Client {
        private final Retrofit retrofit;

        Client(Retrofit retrofit) {
            this.retrofit = retrofit;
        }

        public <T> T createService(Class<T> service) {
            return retrofit.create(service);
        }
    }
}
