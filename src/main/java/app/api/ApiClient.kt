package app.api

import app.env.EnvConfig
import com.dreamlin.base.ui.ApiResponse
import com.dreamlin.data_core.interceptor.Common
import com.galtavex.xmct.entity.AccessKey
import com.galtavex.xmct.entity.CommonConfig
import com.galtavex.xmct.entity.InviteData
import com.galtavex.xmct.entity.UserInfo
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Without this, the Map<String, Any?> body would get a wildcard value type, which Retrofit
 * rejects.
 */
@JvmSuppressWildcards
interface ApiClient {
    @GET("config") fun config(): Call<ApiResponse<CommonConfig>>
    @POST("accessKey") fun accessKey(@Body body: Map<String, String?>): Call<ApiResponse<AccessKey>>
    @GET("lock") fun lock(): Call<ApiResponse<Boolean>>
    @POST("login") fun login(@Body body: Map<String, String?>): Call<ApiResponse<AccessKey>>
    @GET("user") fun user(): Call<ApiResponse<UserInfo>>
    @POST("onlineReport") fun onlineReport(): Call<ApiResponse<Any>>
    @POST("startupReport") fun startupReport(@Body body: Map<String, String?>): Call<ApiResponse<Any>>
    @POST("location") fun uploadLocation(@Body body: Map<String, Any?>): Call<ApiResponse<Any>>
    @GET("invite") fun invite(): Call<ApiResponse<InviteData>>
    @GET("shareUrl") fun shareUrl(): Call<ApiResponse<String>>
    @GET("friends") fun friends(): Call<ApiResponse<List<String>>>

    object Holder {
        // Built once, on first use. The base URL is read then, so app.server must be set before
        // the first create.
        private val api by lazy {
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // The synchronized map must be locked by hand while it is iterated; otherwise a
                // DeviceInfo write on another thread could change it mid-loop.
                synchronized(Common.headers) {
                    // A header with a null value is not sent. header() replaces any header of the
                    // same name already on the request.
                    Common.headers.forEach { (name, value) -> value?.let { request.header(name, it) } }
                }
                chain.proceed(request.build())
            }.build()
            Retrofit.Builder()
                .baseUrl(EnvConfig.baseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiClient::class.java)
        }

        // Every caller gets the same client and service.
        fun create(): ApiClient = api
    }
}
