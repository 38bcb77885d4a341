/*
 * Shows the VIP purchase screen and starts a payment through the browser. Four RecyclerViews hold
 * the plans, privileges, plan titles and payment methods, and each is filled from PayViewModel
 * LiveData observed in initData. The chosen plan is kept in the plan items' isSelect flags, while
 * the chosen payment method is kept in the paytype field. The pay button reads both, calls pay,
 * opens the returned URL, flags user info for refresh and then shows a result dialog that can open
 * live chat.
 */
package org.vd.dragon.pay

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.base.singleSelect
import com.aldavio.base.ext.ViewBindingDelegate
import com.aldavio.base.ext.toast
import org.vd.base.lib.ThreePlatform
import org.vd.base.lib.language
import org.vd.base.view.IncludeTitleBar
import org.vd.dragon.data.PayTypeItem
import org.vd.dragon.databinding.FragmentPayBinding
import org.vd.dragon.config.UserConfig
import org.vd.dragon.dialog.MessageDialogArgs
import org.vd.dragon.dialog.showLoading
import org.vd.dragon.router.NavRouter
import org.vd.dragon.service.LiveChat

class FragmentPay : BaseFragment<FragmentPayBinding>() {
    /**
     * The binding class's static inflate(LayoutInflater) is looked up when the fragment is
     * constructed, so a missing method fails at that point rather than at first view access.
     */
    private val inflateMethod = FragmentPayBinding::class.java.getMethod(
        "inflate",
        LayoutInflater::class.java
    )

    /**
     * The inflate method is static, so it is invoked with a null receiver and its Object result is
     * cast back to the binding type.
     */
    override val binding: FragmentPayBinding by ViewBindingDelegate(
        { requireContext() },
        { viewLifecycleOwner.lifecycle },
        { inflater: LayoutInflater -> inflateMethod.invoke(null, inflater) as FragmentPayBinding }
    )

    private val payAdapter: PayAdapter by lazy { PayAdapter() }
    private val payTitleAdapter: PayTitleAdapter by lazy { PayTitleAdapter() }
    private val descAdapter: PayDescAdapter by lazy { PayDescAdapter() }
    private val payTypeAdapter: PayTypeAdapter by lazy { PayTypeAdapter() }
    /**
     * Stays null until a method is clicked or defaulted to the first entry in initData, and the
     * pay button rejects a null or empty value.
     */
    private var paytype: String? = null

    private val payViewModel: PayViewModel by viewModels()

    override fun initialize() {
    }

    override fun initView() {
        IncludeTitleBar.init(binding.includeTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle(language("VIP会员"))
            .setRight(language("充值记录"))
            .setOnRightClick {
                NavRouter.Pay.payRecord(this)
            }
            .setOnBack {
                findNavController().popBackStack()
            }
        binding.rvPayList.layoutManager = GridLayoutManager(requireContext(), 2)
        binding.rvPayList.adapter = payAdapter

        binding.rvVipDescList.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.rvVipDescList.adapter = descAdapter

        binding.rvPayTitle.layoutManager = GridLayoutManager(requireContext(), 2)
        binding.rvPayTitle.adapter = payTitleAdapter

        binding.rvPayType.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.rvPayType.adapter = payTypeAdapter

        binding.tvVipDesc.text = language("VIP会员特权")
        binding.tvPayDesc.text = language("支付遇到问题?")
        binding.tvPay.text = language("去支付")

        binding.tvPayDesc.setOnClickListener {
            LiveChat.start(requireContext())
        }

        payTitleAdapter.setOnQuestion {
            val args =
                MessageDialogArgs(
                    it.title,
                    it.desc,
                    language("确定")
                )
            NavRouter.Dialog.message(this, args)
        }

        // Selection is stored in each plan item's isSelect through the getter and setter lambdas,
        // and the pay button later finds the chosen plan by scanning currentList.
        payAdapter.setOnItemClick { item, position ->
            payAdapter.singleSelect(
                position,
                { isSelect },
                { isSelect = it }
            )
        }

        payTypeAdapter.setOnPayTypeClick { item, position ->
            payTypeAdapter.singleSelect(
                position,
                { isSelect },
                { isSelect = it }
            )
            // The key is copied into the field because the pay button reads paytype, not the
            // adapter's selection.
            paytype = item.typeKey
            Log.d("FragmentPay", "支付方式选中: ${item.typeName}")
        }

        binding.tvPay.setOnClickListener {
            // When no plan has isSelect set, firstOrNull returns null and the click ends with a
            // toast.
            val item = payAdapter.currentList.firstOrNull { it.isSelect }
            if (item == null) {
                toast(language("请选择套餐"))
                return@setOnClickListener
            }
            if (paytype.isNullOrEmpty()) {
                toast(language("请选择支付方式"))
                return@setOnClickListener
            }
            val loadingDialog = showLoading()
            // The non-null assertion holds because the isNullOrEmpty check above returns early
            // when paytype is null.
            payViewModel
                .pay(item.price.key, item.id, paytype!!)
                .observe(viewLifecycleOwner) { (success, url, errMsg) ->
                    loadingDialog.dismiss()
                    // A true success flag with a null or empty URL still falls through to the
                    // failure branch and shows a toast.
                    if (success && !url.isNullOrEmpty()) {
                        Log.i("FragmentPay", "openBrowser url=$url")
                        val openResult =
                            ThreePlatform.openBrowser(requireContext(), url, language("支付失败"))
                        Log.i("FragmentPay", "openBrowser result=$openResult")
                        // The refresh flag is set whatever openBrowser returned, because the
                        // payment outcome is not known at this point.
                        UserConfig.needRefreshUserInfo.set(true)
                        showPayDialog()
                    } else {
                        Log.w(
                            "FragmentPay",
                            "pay failed first=$success url=${url?.take(60)} msg=${errMsg?.msg}",
                        )
                        // A missing error object or message falls back to the generic failure
                        // text.
                        val message = errMsg?.msg
                            ?: language("支付失败")
                        toast(message)
                    }
                }
        }
    }

    /**
     * The done action starts live chat, and the cancel button is labelled with the success text.
     */
    private fun showPayDialog() {
        NavRouter.Dialog.message(
            this,
            MessageDialogArgs(
                language("提示"),
                language("支付结果"),
                language("支付失败"),
                cancel = language("支付成功")
            )
        )
            .setOnDoneAction() {
                LiveChat.start(requireContext())
            }
    }

    override fun initData() {
        payViewModel.payTitleLiveData.observe(viewLifecycleOwner) { list ->
            payTitleAdapter.submitList(list)
        }

        payViewModel.payDescItemLiveData
            .observe(viewLifecycleOwner) { list ->
                descAdapter.submitList(list)
            }

        payViewModel.payTypeLiveData
            .observe(viewLifecycleOwner) { result ->
                if (result.isEmpty()) {
                    toast(language("支付方式数据不完整，请稍后重试"))
                    return@observe
                }

                // Only index 0 is marked selected, so with three types the first shows as chosen
                // and the other two do not.
                val list = result.mapIndexed { index, item ->
                    PayTypeItem(
                        typeKey = item.type_key,
                        typeName = item.type_name,
                        typeImg = item.type_img,
                        isSelect = index == 0
                    )
                }
                // Default to the first pay type when none has been chosen yet
                if (paytype.isNullOrEmpty()) {
                    paytype = list[0].typeKey
                }

                payTypeAdapter.submitList(list)
            }

        // This loading dialog is dismissed only when fetchPlan() emits.
        val dialog = showLoading()
        payViewModel
            .fetchPlan()
            .observe(viewLifecycleOwner) { list ->
                dialog.dismiss()
                // initPayDesc runs in the commit callback, so it starts only after the plan list
                // has been applied to the adapter.
                payAdapter.submitList(list) {
                    payViewModel.initPayDesc()
                }
            }
    }
}
