// Stand-in for the app's API server: the in-memory accounts, sessions, orders and catalogues, and the
// rules of every endpoint of repository/API.kt and of the language-package host.
package org.vd.dragon.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.vd.dragon.stub.ApiServer.AdClick
import org.vd.dragon.stub.ApiServer.Node

internal class ApiState {
    class User(
        val id: Long,
        val username: String,
        var password: String,
        val email: String,
        val deviceId: String?,
        val invitedBy: Long?,
        val inviteCode: String,
    ) {
        val createdAt = now()
        val uuid = UUID.randomUUID().toString()
        var lastLoginAt = 0L
        var planId = 0
        var expiredAt = 0L
        val tourist get() = if (deviceId != null) 1 else 0
    }

    class Session(val auth: String, val token: String, val userId: Long)

    class Order(val tradeNo: String, val userId: Long, val plan: Plan, val price: Price) {
        var status = 0
        var payment: Paytype? = null
        var updatedAt = now()
    }

    class Price(val key: String, val price: Long, val time: Int, val discount: String, val giveDay: Int)
    class Paytype(val key: String, val name: String)
    class Plan(val id: Int, val name: String, val content: String, val transfer: Long, val prices: List<Price>)

    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    val sessions = mutableListOf<Session>()
    private val deviceTokens = mutableMapOf<String, String>()
    val emailCodes = mutableMapOf<String, String>()
    private val orders = mutableListOf<Order>()
    private var orderSeq = 0
    private var notice = mapOf<String, Any>("id" to 0, "title" to "", "content" to "")
    var appVersion = "1.4.1"
    var forceUpdate = false
    var nodes = listOf(
        Node("日本 01", "127.0.0.1", 8443, "vless://${uid("jp-01")}@127.0.0.1:8443?security=tls&type=ws&path=%2Fws#JP01", "jp-01"),
        Node("美国 01", "127.0.0.1", 9443, "trojan://${uid("us-01")}@127.0.0.1:9443?security=tls#US01", "us-01"),
        Node("新加坡 VIP", "127.0.0.1", 7443, "vless://${uid("sg-vip")}@127.0.0.1:7443?security=tls&type=ws&path=%2Fws#SGVIP", "sg-vip", vip = true),
        Node("香港 VIP", "127.0.0.1", 6443, "vless://${uid("hk-vip")}@127.0.0.1:6443?security=tls&type=ws&path=%2Fws#HKVIP", "hk-vip", vip = true),
    )
    val clicks = mutableListOf<AdClick>()
    var langVersion = "1.0.0"
    var langRows = listOf(
        row("vip_member", "VIP会员", "VIP Member", "عضویت VIP"),
        row("free_nodes", "免费节点", "Free nodes", "سرورهای رایگان"),
        row("paid_nodes", "付费节点", "Paid nodes", "سرورهای پولی"),
        row("pay_records", "充值记录", "Payment records", "سوابق پرداخت"),
        row("bonus_days", "随机送%d天", "%d bonus days", "%d روز هدیه"),
        row("ABOUT_US_DESC", "Dragon 是一款快速稳定的 VPN 客户端，一键连接全球节点。",
            "Dragon is a fast, stable VPN client that connects to nodes worldwide in one tap.",
            "Dragon یک کلاینت VPN سریع و پایدار است که با یک لمس به سرورهای سراسر جهان وصل می‌شود."),
    )

    init {
        // A registered account to log in with; more come through register.
        addUser("dragonuser", "dragon123", "user@mail.example", null, null)
    }

    fun vendor(c: Call): MockResponse = when ("${c.method} ${c.path}") {
        "GET /miniapi/passport/auth/protocol" -> ok(
            mapOf("android" to mapOf(
                "user_policy" to "$VENDOR/page/user-policy",
                "privacy_policy" to "$VENDOR/page/privacy-policy",
                "tg_url" to "$VENDOR/page/telegram",
            )),
        )
        "POST /miniapi/passport/auth/register" -> register(c)
        "POST /miniapi/passport/comm/sendEmailVerify" -> sendEmailVerify(c)
        "POST /miniapi/passport/auth/deviceLogin" -> deviceLogin(c)
        "POST /miniapi/passport/auth/login" -> login(c)
        "POST /miniapi/passport/auth/forget" -> forget(c)
        "POST /miniapi/passport/comm/checkClientInfo" ->
            if (c.field("deviceId").isBlank() || c.field("app").isBlank()) fail(400, "缺少设备信息")
            else ok(mapOf("token" to deviceTokens.getOrPut(c.field("deviceId")) { secret() }))
        "GET /miniapi/passport/comm/checkAppUpdate" -> ok(
            mapOf("android" to mapOf(
                "version" to appVersion,
                "download_url" to "$VENDOR/page/download?version=$appVersion",
                "force" to forceUpdate,
            )),
        )
        "POST /miniapi/user/changePassword" -> byAuth(c) { changePassword(c, it) }
        "GET /miniapi/user/info" -> byToken(c) { ok(userInfo(it)) }
        "GET /miniapi/user/notice/details" -> byAuth(c) { ok(notice) }
        "GET /miniapi/user/invite/details" -> byAuth(c) { ok("每邀请一位好友注册，奖励${REWARD_HOURS}小时") }
        "GET /miniapi/user/invite/fetch" -> byAuth(c) { u ->
            ok(mapOf(
                "invite_user" to invited(u).size,
                "grant_reward" to invited(u).size * REWARD_HOURS,
                "codes" to listOf(mapOf("code" to u.inviteCode, "url" to "$VENDOR/page/invite?code=${u.inviteCode}")),
            ))
        }
        "GET /miniapi/user/invite/inviteUser" -> byAuth(c) { inviteUser(c, it) }
        "GET /miniapi/user/plan/fetch" -> byAuth(c) { ok(PLANS.map(::planJson)) }
        "GET /miniapi/user/order/fetch" -> byAuth(c) { u -> ok(orders.filter { it.userId == u.id }.reversed().map(::orderJson)) }
        "POST /miniapi/user/order/save" -> byAuth(c) { orderSave(c, it) }
        "POST /miniapi/user/order/checkout" -> byAuth(c) { orderCheckout(c, it) }
        "POST /miniapi/user/order/cancel" -> byAuth(c) { u ->
            val order = orders.find { it.tradeNo == c.field("trade_no") && it.userId == u.id && it.status == 0 }
                ?: return@byAuth fail(400, "订单不存在或无法取消")
            order.status = 2
            order.updatedAt = now()
            ok("订单已取消")
        }
        "GET /miniapi/client/appSubscribe" -> byToken(c) { ok(nodes.map(::nodeJson)) }
        "POST /miniapi/client/appSubscribeUrl" -> byAuth(c) { nodeLink(c, it) }
        "POST /open/ads/AdsType/getList" -> ok(if (c.field("id") == "0") CATEGORIES.map(::adJson) else emptyList())
        "POST /open/ads/AdsData/getList" -> {
            val id = c.field("id").toIntOrNull()
            val items = when (id) {
                1 -> BANNERS
                2 -> APPS.filter { it.hot }
                else -> APPS.filter { it.category == id }
            }
            ok(mapOf("list" to items.take(c.field("limit").toIntOrNull()?.coerceAtLeast(0) ?: 0).map(::adJson)))
        }
        "POST /open/ads/AdsClick/setClick" -> c.field("id").toIntOrNull()?.let {
            clicks += AdClick(it, c.field("source"), c.field("source_id"))
            ok("ok")
        } ?: fail(400, "缺少广告ID")
        "GET /page/pay" -> orders.find { it.tradeNo == c.query("trade_no") }
            ?.let { html("订单 ${it.tradeNo}", if (it.status == 0) "待支付 ${it.price.price / 100.0} USD" else "状态 ${it.status}") }
            ?: notFound()
        else -> if (c.method == "GET" && c.path.startsWith("/page/")) html(c.path.removePrefix("/page/"), "Dragon") else notFound()
    }

    fun langpack(c: Call): MockResponse = when {
        c.method != "GET" -> notFound()
        c.path == "/miniapi/passport/comm/getClientLanguagePackage" -> ok(
            mapOf("default_client" to "android", "package" to mapOf(
                "client" to "android",
                "version" to langVersion,
                "schema_version" to 2,
                "url" to "/language/android-$langVersion.json",
                "default_locale" to "zh-CN",
                "supported_locales" to LOCALES,
            )),
        )
        c.path == "/language/android-$langVersion.json" -> json(
            mapOf(
                "package_version" to langVersion,
                "schema_version" to 2,
                "default_locale" to "zh-CN",
                "supported_locales" to LOCALES,
                "translations" to langRows,
            ),
        )
        else -> notFound()
    }

    fun setNotice(title: String, content: String) {
        notice = mapOf("id" to (notice["id"] as Int) + 1, "title" to title, "content" to content)
    }

    fun markPaid(tradeNo: String) {
        val order = orders.find { it.tradeNo == tradeNo && it.status == 0 } ?: error("no unpaid order $tradeNo")
        val user = users.first { it.id == order.userId }
        order.status = 3
        order.updatedAt = now()
        user.expiredAt = maxOf(user.expiredAt, now()) + (order.price.time * 30L + order.price.giveDay) * DAY
        user.planId = order.plan.id
    }

    private fun register(c: Call): MockResponse {
        val username = c.field("username")
        val password = c.field("password")
        val email = c.field("email").trim().lowercase()
        val inviteCode = c.field("invite_code").trim()
        val inviter = users.find { inviteCode.isNotEmpty() && it.inviteCode == inviteCode }
        return when {
            username.length !in 8..32 -> fail(400, "用户名长度需为8-32位")
            password.length < 8 -> fail(400, "密码长度不能少于8位")
            !EMAIL.matches(email) -> fail(400, "邮箱格式不正确")
            users.any { it.username == username } -> fail(400, "用户名已被注册")
            users.any { it.email == email } -> fail(400, "邮箱已被注册")
            inviteCode.isNotEmpty() && inviter == null -> fail(400, "邀请码无效")
            else -> ok(session(addUser(username, password, email, null, inviter?.id)))
        }
    }

    private fun login(c: Call): MockResponse {
        val account = c.field("username").trim()
        val email = c.field("email").trim().lowercase()
        val user = users.find {
            it.deviceId == null && (it.username == account || it.email == account.lowercase() || (email.isNotEmpty() && it.email == email))
        }
        if (user == null || user.password != c.field("password")) return fail(400, "账号或密码错误")
        return ok(session(user))
    }

    private fun deviceLogin(c: Call): MockResponse {
        val device = c.field("devicetoken")
        val random = c.field("devicerandom")
        if (device.isBlank() || random.isBlank() || c.field("devicesign") != sha256(device + random)) {
            return fail(400, "设备签名错误")
        }
        val guest = users.find { it.deviceId == device } ?: addUser("", "", "", device, null)
        return ok(session(guest))
    }

    private fun sendEmailVerify(c: Call): MockResponse {
        val email = c.field("email").trim().lowercase()
        if (users.none { it.deviceId == null && it.email == email }) return fail(400, "邮箱未注册")
        emailCodes[email] = "%06d".format(random.nextInt(1_000_000))
        return ok("验证码已发送")
    }

    private fun forget(c: Call): MockResponse {
        val email = c.field("email").trim().lowercase()
        val user = users.find { it.deviceId == null && it.email == email } ?: return fail(400, "邮箱未注册")
        if (emailCodes[email] == null || emailCodes[email] != c.field("email_code").trim()) return fail(400, "邮箱验证码错误")
        if (c.field("password").length < 8) return fail(400, "密码长度不能少于8位")
        user.password = c.field("password")
        emailCodes.remove(email)
        return ok("密码已重置")
    }

    private fun changePassword(c: Call, user: User): MockResponse = when {
        user.deviceId != null -> fail(400, "游客账号无法修改密码")
        user.password != c.field("old_password") -> fail(400, "旧密码错误")
        c.field("new_password").length < 8 -> fail(400, "密码长度不能少于8位")
        else -> {
            user.password = c.field("new_password")
            ok("密码已修改")
        }
    }

    private fun inviteUser(c: Call, user: User): MockResponse {
        val current = c.query("current").toIntOrNull() ?: 0
        val size = c.query("page_size").toIntOrNull() ?: 0
        if (current < 1 || size < 1) return fail(400, "分页参数错误")
        val page = invited(user).reversed().drop((current - 1) * size).take(size)
        return ok(page.map { mapOf("id" to it.id, "name" to it.username, "email" to it.email, "created_at" to it.createdAt) })
    }

    private fun orderSave(c: Call, user: User): MockResponse {
        val plan = PLANS.find { it.id == c.field("plan_id").toIntOrNull() } ?: return fail(400, "套餐不存在")
        val price = plan.prices.find { it.key == c.field("period") } ?: return fail(400, "该套餐不支持此周期")
        val order = Order("%d%04d".format(now(), ++orderSeq), user.id, plan, price)
        orders += order
        return ok(order.tradeNo)
    }

    private fun orderCheckout(c: Call, user: User): MockResponse {
        val order = orders.find { it.tradeNo == c.field("trade_no") && it.userId == user.id } ?: return fail(400, "订单不存在")
        if (order.status != 0) return fail(400, "订单不可支付")
        val key = c.field("pay_type")
        if (key.isNotEmpty()) {
            order.payment = PAY_TYPES.find { it.key == key } ?: return fail(400, "不支持的支付方式")
        } else if (order.payment == null) {
            order.payment = PAY_TYPES.first()
        }
        order.updatedAt = now()
        return ok(mapOf("url" to "$VENDOR/page/pay?trade_no=${order.tradeNo}"))
    }

    private fun nodeLink(c: Call, user: User): MockResponse {
        val ref = runCatching { gson.fromJson(c.body, Map::class.java)["ref"] as String }.getOrNull()
        if (ref.isNullOrBlank()) return fail(400, "缺少节点ref")
        val node = nodes.find { it.ref == ref }
        if (node != null && node.vip && activePlan(user) == null) return fail(403, "VIP节点，请升级会员")
        val fields = node?.let { mapOf("name" to it.name, "server" to it.server, "port" to it.port, "url" to it.url) }
        val (requestId, frame) = NodeFrame.seal(c.header("Authorization"), ref, fields)
        return ok(frame).setHeader("X-Request-ID", requestId)
    }

    private fun userInfo(u: User): Map<String, Any> {
        val plan = activePlan(u)
        return mapOf(
            "avatar_url" to "", "balance" to 0, "banned" to 0, "commission_balance" to 0, "commission_rate" to 0,
            "created_at" to u.createdAt, "discount" to 0, "email" to u.email, "expired_at" to u.expiredAt,
            "group_name" to (if (plan == null) "free" else VIP_GROUP), "last_login_at" to u.lastLoginAt,
            "plan_id" to (plan?.id ?: 0), "plan_name" to (plan?.name ?: ""), "remind_expire" to 1, "remind_traffic" to 1,
            "telegram_id" to 0, "tourist" to u.tourist, "transfer_enable" to (plan?.transfer ?: FREE_TRANSFER),
            "user_id" to u.id.toString(), "uuid" to u.uuid,
        )
    }

    private fun activePlan(u: User): Plan? = PLANS.find { it.id == u.planId }?.takeIf { u.expiredAt > now() }

    private fun invited(u: User) = users.filter { it.invitedBy == u.id }

    private fun addUser(username: String, password: String, email: String, deviceId: String?, invitedBy: Long?): User {
        var code: String
        do {
            code = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        } while (users.any { it.inviteCode == code })
        return User(10001L + users.size, username, password, email, deviceId, invitedBy, code).also { users += it }
    }

    private fun session(u: User): Map<String, String> {
        u.lastLoginAt = now()
        val s = Session(secret(), secret(), u.id).also { sessions += it }
        return mapOf("auth_data" to s.auth, "token" to s.token)
    }

    private fun byAuth(c: Call, block: (User) -> MockResponse) =
        withUser(sessions.find { it.auth == c.header("Authorization") }, block)

    private fun byToken(c: Call, block: (User) -> MockResponse) =
        withUser(sessions.find { it.token == c.query("token") }, block)

    private fun withUser(s: Session?, block: (User) -> MockResponse): MockResponse {
        val user = s?.let { found -> users.find { it.id == found.userId } } ?: return fail(401, "登录已过期，请重新登录")
        return block(user)
    }

    private fun secret() = (1..16).joinToString("") { "%02x".format(random.nextInt(256)) }

    private companion object {
        const val DAY = 86_400L
        const val REWARD_HOURS = 24
        const val VIP_GROUP = "vip"
        const val FREE_TRANSFER = 10L shl 30
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")
        val LOCALES = listOf("zh-CN", "en-US", "fa-IR")
        val PAY_TYPES = listOf(Paytype("card", "银行卡"), Paytype("usdt", "USDT"))
        val PLANS = listOf(
            Plan(1, "青铜会员", "自动匹配最快线路，自由访问外网时又不影响本国网站的访问速度", 200L shl 30, listOf(
                Price("month_price", 499, 1, "", 0),
                Price("quarter_price", 1299, 3, "13%", 3),
                Price("year_price", 4499, 12, "25%", 30),
            )),
            Plan(2, "铂金会员", "专线节点，tiktok,游戏优化线路，可随意切换模式，后续新增军用型加密等铂金专享功能均可使用", 1L shl 40, listOf(
                Price("month_price", 899, 1, "", 0),
                Price("half_year_price", 4599, 6, "15%", 7),
                Price("year_price", 7999, 12, "26%", 30),
            )),
        )

        class Ad(val id: Int, val name: String, val introduce: String, val link: String?, val category: Int? = null, val hot: Boolean = false)
        val CATEGORIES = listOf(Ad(11, "社交", "聊天与社区", null), Ad(12, "影音", "视频与音乐", null), Ad(13, "工具", "效率与实用", null))
        val BANNERS = listOf(
            Ad(101, "DRAGON免费vpn，速度快稳定", "", "$VENDOR/page/banner-1"),
            Ad(102, "升级到VIP会员可以享受更多功能", "", "$VENDOR/page/banner-2"),
        )
        val APPS = listOf(
            Ad(201, "Telegram", "安全快速的即时通讯", "$VENDOR/page/app-201", 11, hot = true),
            Ad(202, "X", "实时新闻与话题", "$VENDOR/page/app-202", 11, hot = true),
            Ad(203, "YouTube", "海量视频", "$VENDOR/page/app-203", 12, hot = true),
            Ad(204, "Spotify", "音乐与播客", "$VENDOR/page/app-204", 12),
            Ad(205, "Google Translate", "多语言翻译", "$VENDOR/page/app-205", 13, hot = true),
            Ad(206, "Proton Mail", "加密邮箱", "$VENDOR/page/app-206", 13),
        )

        fun now() = System.currentTimeMillis() / 1000

        fun uid(seed: String): UUID = UUID.nameUUIDFromBytes(seed.toByteArray())

        fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        fun row(key: String, zh: String, en: String, fa: String) = mapOf("key" to key, "source" to zh, "zh-CN" to zh, "en-US" to en, "fa-IR" to fa)

        fun adJson(a: Ad) = mapOf("id" to a.id, "link" to a.link, "ico_image" to "", "name" to a.name, "introduce" to a.introduce)

        fun planJson(p: Plan) = mapOf(
            "group_id" to p.id, "id" to p.id, "name" to p.name, "content" to p.content, "renew" to 1, "reset_traffic_method" to 0,
            "prices" to p.prices.map { mapOf("key" to it.key, "price" to it.price, "time" to it.time, "discount" to it.discount, "give_day" to it.giveDay) },
            "pay_type" to PAY_TYPES.map { mapOf("type_img" to "", "type_key" to it.key, "type_name" to it.name) },
        )

        fun orderJson(o: Order) = mapOf(
            "trade_no" to o.tradeNo, "type" to 1, "total_amount" to o.price.price, "payment_name" to o.payment?.name,
            "updated_at" to o.updatedAt, "status" to o.status,
        )

        fun nodeJson(n: Node) = mapOf(
            "groups" to if (n.vip) listOf(VIP_GROUP) else listOf("free", VIP_GROUP),
            "name" to n.name, "icon" to n.icon, "server" to n.server, "port" to n.port,
            "url" to n.url.takeIf { n.ref == null }, "ref" to n.ref, "uuid" to uid(n.ref ?: n.name).toString(),
            "type" to n.url.substringBefore("://"), "load" to 0, "status" to true,
        )
    }
}
