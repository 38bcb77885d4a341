/*
 * Builds the data behind a membership purchase screen: fixed feature descriptions, and a remote
 * plan list turned into plan titles, payment types and one interleaved list of price items.
 * initPayDesc and fetchPlan fill the three public MutableLiveData fields as side effects.
 * fetchPlan also emits the price items through the LiveData it returns. colorList is indexed by
 * plan position for both titles and price items, so a plan's title and its prices share one color.
 * The order methods each return a fresh liveData whose request starts once that LiveData gains an
 * active observer, and report success, a payment url or order list, and any ResponseFailed.
 */
package org.vd.dragon.pay

import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.aldavio.net.bean.ResponseFailed
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.data.OrderInfo
import org.vd.dragon.data.PayDesc
import org.vd.dragon.data.PayItem
import org.vd.dragon.data.PayTitle
import org.vd.dragon.data.Paytype
import org.vd.dragon.data.Plan
import org.vd.dragon.repository.RemoteRepository

class PayViewModel : ViewModel() {
    /**
     * The title and pay type fields are only posted inside fetchPlan's success branch, so their
     * observers get nothing until a plan fetch succeeds; the description field is filled by
     * initPayDesc.
     */
    val payTitleLiveData = MutableLiveData<List<PayTitle>>() // 会员标题
    val payDescItemLiveData = MutableLiveData<List<PayDesc>>() // 会员描述
    val payTypeLiveData = MutableLiveData<List<Paytype>>() // 支付方式

    // 专属会员颜色
    private val colorList = listOf(
        Color.parseColor("#33A881"),
        Color.parseColor("#3388A8")
    )

    // 常见问题的Q&A
    private val questionMap = mapOf(
        "铂金会员" to "专线节点，tiktok,游戏优化线路，可随意切换模式，后续新增军用型加密等铂金专享功能均可使用",
        "青铜会员" to "自动匹配最快线路，自由访问外网时又不影响本国网站的访问速度"
    )

    // 常见问题
    private val questions = listOf(
        "专线节点，tiktok,游戏优化线路，可随意切换模式，后续新增军用型加密等铂金专享功能均可使用",
        "自动匹配最快线路，自由访问外网时又不影响本国网站的访问速度"
    )

    // 会员描述的初始化
    fun initPayDesc() {
        // Each label goes through language() before posting, and the list always has six fixed
        // entries with their drawables.
        val payDescList = listOf(
            PayDesc(R.drawable.pay_no_ad, "纯净无广告".language()),
            PayDesc(R.drawable.pay_earth, "覆盖全球".language()),
            PayDesc(R.drawable.pay_fast, "专线节点".language()),
            PayDesc(R.drawable.pay_devices, "4个设备".language()),
            PayDesc(R.drawable.pay_over, "无限宽带".language()),
            PayDesc(R.drawable.pay_vip, "VIP支持".language())
        )
        // postValue lets this run off the main thread; observers receive the list later on the
        // main thread.
        payDescItemLiveData.postValue(payDescList)
    }

    // 获取付费列表
    fun fetchPlan(): LiveData<List<PayItem>> = liveData {
        android.util.Log.i("PayVM", "fetchPlan start")
        // Every call to fetchPlan builds a new LiveData and therefore sends a new plan request
        // when observed.
        RemoteRepository.callAPI { planFetch() }
            .onSuccess { planList ->
                android.util.Log.i("PayVM", "fetchPlan success plans=${planList.size}")
                // 标题列表
                val titles = planList.mapIndexed { index, plan ->
                    PayTitle(plan.id, plan.name, plan.content, colorList.getOrNull(index) ?: Color.WHITE)
                }
                // Titles and pay types are posted before the items are emitted. Plans past the
                // second get white here.
                payTitleLiveData.postValue(titles)
                // 付费方式
                payTypeLiveData.postValue(planList.firstOrNull()?.pay_type.orEmpty())

                // 根据套餐数据生成PayItem列表
                val payItems = parsePlanList(planList)
                // This logs the merged count, which equals the total number of prices across all
                // plans.
                android.util.Log.i("PayVM", "fetchPlan parsedItems=${payItems.size}")
                // Emits one item list per call to fetchPlan.
                emit(payItems)
            }
            .onFailed { fail ->
                android.util.Log.w("PayVM", "fetchPlan failed code=${fail.code} msg=${fail.msg}")
                // On failure the item list is empty, while titles and pay types keep whatever was
                // last posted.
                emit(emptyList())
            }
    }

    /**
     * 解析套餐列表
     */
    private fun parsePlanList(planList: List<Plan>): List<PayItem> {
        // 解析结果
        val itemList = mutableListOf<PayItem>()
        // 读取每个套餐数据
        planList.forEach { plan ->
            // 价格列表
            val priceList = plan.prices
            // 遍历每一种价格
            val list = priceList.map { price ->
                PayItem(
                    id = plan.id,
                    groupName = plan.name, // 比如 铂金会员
                    title = getPlanName(price.key), // 比如 1个月
                    price = price,
                    isSelect = false
                )
            }
            // itemList is grouped plan by plan, e.g. plan A prices a1,a2 then plan B price b1
            // gives [a1, a2, b1].
            itemList.addAll(list)
        }

        // 重新合并
        val newItemList = mutableListOf<PayItem>()
        // Round i takes the i-th price of each plan in plan order. itemList.size bounds the
        // longest group, so later rounds just add nothing. Example: [a1, a2, b1] becomes [a1, b1,
        // a2].
        for (i in itemList.indices) {
            // index is the plan's position, the same index used for its title color in fetchPlan,
            // so plans beyond colorList's size get white here too.
            for ((index, plan) in planList.withIndex()) {
                // 当前套餐应该配置的颜色
                val planColor = colorList.getOrNull(index) ?: Color.WHITE
                // 该套餐组中的第i个价格项，不存在时跳过
                val priceItem = itemList.filter { item ->
                    item.groupName == plan.name
                }.getOrNull(i)
                // getOrNull yields null once a plan has fewer than i+1 prices, so shorter plans
                // drop out of later rounds.
                if (priceItem != null) {
                    // 配置颜色
                    priceItem.color = planColor

                    newItemList.add(priceItem)
                }
            }
        }
        // Only the first merged item starts selected; with no plans or prices nothing is selected.
        newItemList.firstOrNull()?.isSelect = true
        return newItemList
    }

    /**
     * 价格 --> 时间
     */
    private fun getPlanName(key: String): String {
        // Keys outside these six come back unchanged and are shown as the item title.
        return when (key) {
            "year_price" -> {
                "1年".language()
            }

            "quarter_price" -> {
                "3个月".language()
            }

            "month_price" -> {
                "1个月".language()
            }

            "half_year_price" -> {
                "6个月".language()
            }

            "two_year_price" -> {
                "2年".language()
            }

            "three_year_price" -> {
                "3年".language()
            }

            else -> {
                key
            }
        }
    }

    /**
     * 支付
     */
    fun pay(period: String, plan_id: Int, payType: String): LiveData<Triple<Boolean, String?, ResponseFailed?>> = liveData {
        // Two requests run in sequence: checkout starts only after orderSave returns a trade
        // number, and it passes method 1 with the chosen payType.
        android.util.Log.i("PayVM", "pay start period=$period plan_id=$plan_id payType=$payType")
        // 返回订单号
        RemoteRepository.callAPI { orderSave(period, plan_id) }
            .onSuccess { trade_no ->
                android.util.Log.i("PayVM", "orderSave success trade_no=$trade_no")
                // 通过订单号支付
                RemoteRepository.callAPI { orderCheckout(trade_no, 1, payType) }
                    .onSuccess { payUrl ->
                        android.util.Log.i(
                            "PayVM",
                            "orderCheckout success url=${payUrl.url?.take(80)}"
                        )
                        // 获取支付链接成功
                        emit(Triple(true, payUrl.url, null))
                    }
                    .onFailed { fail ->
                        android.util.Log.w(
                            "PayVM",
                            "orderCheckout failed code=${fail.code} msg=${fail.msg}"
                        )
                        // A checkout failure reports false, no url and the checkout's own
                        // ResponseFailed.
                        emit(Triple(false, null, fail))
                    }
            }.onFailed { fail ->
                android.util.Log.w("PayVM", "orderSave failed code=${fail.code} msg=${fail.msg}")
                // An order-save failure emits the same shape, so callers cannot tell from the
                // Triple alone which of the two steps failed.
                emit(Triple<Boolean, String?, ResponseFailed?>(false, null, fail))
            }
    }

    /**
     * 按订单号和支付方式获取支付链接
     */
    fun payFetch(tradeNo: String, method: Int): LiveData<Triple<Boolean, String?, ResponseFailed?>> = liveData {
        // Unlike pay, this skips order creation and takes the method from the caller for an
        // existing trade number.
        RemoteRepository.callAPI { orderCheckout(tradeNo, method, "") }
            .onSuccess { payUrl ->
                emit(Triple(true, payUrl.url, null))
            }
            .onFailed { fail ->
                emit(Triple(false, null, fail))
            }
    }

    /**
     * 取消订单
     */
    fun orderCancel(trade_no: String): LiveData<Pair<Boolean, ResponseFailed?>> = liveData {
        RemoteRepository.callAPI { orderCancel(trade_no) }
            .onSuccess {
                // The cancel response body is ignored; success is reported only as true.
                emit(Pair(true, null))
            }
            .onFailed { fail ->
                emit(Pair(false, fail))
            }
    }

    /**
     * 订单列表
     */
    fun orderFetch(): LiveData<Pair<Boolean, List<OrderInfo>>> = liveData {
        RemoteRepository.callAPI { orderFetch() }
            .onSuccess { orders ->
                emit(Pair(true, orders))
            }
            .onFailed {
                // The failure detail is dropped here, so callers see false with an empty order
                // list.
                emit(Pair(false, emptyList()))
            }
    }
}
