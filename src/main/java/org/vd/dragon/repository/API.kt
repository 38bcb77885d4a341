/*
 * Declares the Retrofit endpoints the app calls. They cover passport calls for protocol,
 * registration, device or credential login, and password reset and change; user calls for profile,
 * notices, update check, invites, plans and orders; client subscription calls; and /open/ads calls
 * for categories, items and click logging. Each method is a suspend function that Retrofit builds
 * from its annotations: form methods send @Field pairs as a urlencoded body, and GET methods send
 * @Query parameters. All but appSubscribeUrl return the server's BaseResponse envelope, while
 * appSubscribeUrl returns the full Retrofit Response so the caller can read the status and
 * headers.
 */
package org.vd.dragon.repository

import org.vd.dragon.data.BannerInfo
import org.vd.dragon.data.BaseResponse
import org.vd.dragon.data.CheckAppVersion
import org.vd.dragon.data.CheckNotice
import org.vd.dragon.data.ClassificationInfo
import org.vd.dragon.data.DeviceTokenInfo
import org.vd.dragon.data.InviteBean
import org.vd.dragon.data.InviteRecord
import org.vd.dragon.data.LoginInfo
import org.vd.dragon.data.NodeRefBody
import org.vd.dragon.data.OrderInfo
import org.vd.dragon.data.PayCheckout
import org.vd.dragon.data.Plan
import org.vd.dragon.data.ProtocolConfig
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.data.UserInfo
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface API {

    //--------注册和登陆--------------
    @GET("/miniapi/passport/auth/protocol")
    suspend fun protocolConfig(): BaseResponse<Map<String, ProtocolConfig>>

    /**
     * Sends the four registration fields as a urlencoded form; invite_code is a non-null String,
     * so a caller without a code must still pass some string.
     */
    @FormUrlEncoded
    @POST("/miniapi/passport/auth/register")
    suspend fun register(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("email") email: String,
        @Field("invite_code") invite_code: String
    ): BaseResponse<LoginInfo>

    /**
     * Only the address is sent, and the reply's data is a plain String.
     */
    @FormUrlEncoded  // email
    @POST("/miniapi/passport/comm/sendEmailVerify")
    suspend fun sendEmailVerify(
        @Field("email") email: String
    ): BaseResponse<String>

    /**
     * Logs in with three device values instead of credentials and returns the same LoginInfo as
     * userLogin, so both logins can be handled alike.
     */
    @FormUrlEncoded
    @POST("/miniapi/passport/auth/deviceLogin")
    suspend fun deviceLogin(
        @Field("devicetoken") devicetoken: String,
        @Field("devicerandom") devicerandom: String,
        @Field("devicesign") devicesign: String
    ): BaseResponse<LoginInfo>

    /**
     * All three form fields are non-null strings, so a caller that has only a username or only an
     * email still passes a value for the other.
     */
    @FormUrlEncoded  // username,password,email
    @POST("/miniapi/passport/auth/login")
    suspend fun userLogin(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("email") email: String
    ): BaseResponse<LoginInfo>

    /**
     * Resets the password with email_code instead of the old password that changePassword needs.
     */
    @FormUrlEncoded  // email,password,email_code
    @POST("/miniapi/passport/auth/forget")
    suspend fun forget(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("email_code") email_code: String
    ): BaseResponse<String>

    @FormUrlEncoded
    @POST("/miniapi/user/changePassword")
    suspend fun changePassword(
        @Field("old_password") old_password: String,
        @Field("new_password") new_password: String
    ): BaseResponse<String>

    //----------用户接口--------

    @FormUrlEncoded
    @POST("/miniapi/passport/comm/checkClientInfo")
    suspend fun deviceToken(
        @Field("deviceId") deviceId: String,
        @Field("app") app: String,
        @Field("channel") channel: String,
        @Field("version") version: String,
        @Field("time") time: String
    ): BaseResponse<DeviceTokenInfo>

    /**
     * The token goes in the URL query here, as in appSubscribe, rather than in a form body.
     */
    @GET("/miniapi/user/info")
    suspend fun userInfo(
        @Query("token") token: String
    ): BaseResponse<UserInfo>

    @GET("/miniapi/user/notice/details")
    suspend fun checkAppNotice(): BaseResponse<CheckNotice>

    @GET("/miniapi/passport/comm/checkAppUpdate")
    suspend fun checkAppUpdate(): BaseResponse<CheckAppVersion>

    @GET("/miniapi/user/invite/details")
    suspend fun inviteDetails(): BaseResponse<String>

    @GET("/miniapi/user/invite/fetch")
    suspend fun inviteFetch(): BaseResponse<InviteBean>

    /**
     * This is a paged list: current selects the page and page_size its length, and both are sent
     * as query parameters.
     */
    @GET("/miniapi/user/invite/inviteUser")
    suspend fun inviteUser(
        @Query("current") current: Int,
        @Query("page_size") page_size: Int
    ): BaseResponse<List<InviteRecord>>

    @GET("/miniapi/user/plan/fetch")
    suspend fun planFetch(): BaseResponse<List<Plan>>

    @GET("/miniapi/user/order/fetch")
    suspend fun orderFetch(): BaseResponse<List<OrderInfo>>

    /**
     * Retrofit keys each form field by its annotation, so the order of parameters does not affect
     * the body.
     */
    @FormUrlEncoded  // plan_id,period
    @POST("/miniapi/user/order/save")
    suspend fun orderSave(
        @Field("period") period: String,
        @Field("plan_id") plan_id: Int
    ): BaseResponse<String>

    /**
     * Cancels an order by the same trade_no that orderCheckout takes.
     */
    @FormUrlEncoded
    @POST("/miniapi/user/order/cancel")
    suspend fun orderCancel(@Field("trade_no") trade_no: String): BaseResponse<String>


    /**
     * Returns PayCheckout data for the order named by trade_no, with method sent as an integer and
     * pay_type as a string.
     */
    @FormUrlEncoded // trade_no,method,pay_type
    @POST("/miniapi/user/order/checkout")
    suspend fun orderCheckout(
        @Field("trade_no") trade_no: String,
        @Field("method") method: Int,
        @Field("pay_type") pay_type: String,
    ): BaseResponse<PayCheckout>

    @GET("/miniapi/client/appSubscribe")
    @JvmSuppressWildcards
    suspend fun appSubscribe(
        @Query("token") token: String
    ): BaseResponse<List<ProxyListData>>

    // 返回完整 Response，以便读取状态码和响应头。
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json",
        "Cache-Control: no-store",
    )
    /**
     * NodeRefBody is serialized as the JSON body to match the fixed Content-Type, and no-store
     * asks caches not to keep the reply. Because this returns Response, non-2xx statuses do not
     * throw, and fetchNodeLink classifies them itself.
     */
    @POST("/miniapi/client/appSubscribeUrl")
    suspend fun appSubscribeUrl(
        @Body body: NodeRefBody,
    ): retrofit2.Response<BaseResponse<String>>

    //--------聚合接口---------------
    @FormUrlEncoded
    @POST("/open/ads/AdsType/getList")
    suspend fun typeListFetch(@Field("id") current: Int): BaseResponse<List<ClassificationInfo>>

    /**
     * The Kotlin names differ from the wire names: current goes out as id, pageSize as limit, and
     * userId as source_id.
     */
    @FormUrlEncoded
    @POST("/open/ads/AdsData/getList")
    suspend fun typeDataFetch(
        @Field("id") current: Int,
        @Field("limit") pageSize: Int,
        @Field("source") source: String,
        @Field("source_id") userId: String
    ): BaseResponse<BannerInfo>

    /**
     * Uses the same id, source and source_id wire names as typeDataFetch.
     */
    @FormUrlEncoded
    @POST("/open/ads/AdsClick/setClick")
    suspend fun logClick(
        @Field("id") current: Int,
        @Field("source") source: String,
        @Field("source_id") userId: String
    ): BaseResponse<String>

}
