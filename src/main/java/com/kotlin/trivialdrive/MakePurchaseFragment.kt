package com.kotlin.trivialdrive

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.shop.adapters.SkuDetailsAdapter
import app.billing.shop.data.local.SkuDetailsItem
import app.billing.shop.viewmodels.BillingViewModel
import com.relax.d2021y.riversoundsforsleep.R
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.Observer

class MakePurchaseFragment : Fragment() {
    private val logTag = "ZDNPLX MakePurchase"
    lateinit var billingViewModel: BillingViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(logTag, "onCreateView")
        // Passes false for attachToRoot because the fragment machinery attaches the returned view
        // to the container itself; passing true would add it twice.
        return inflater.inflate(
            R.layout.fragment_make_purchase, container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(logTag, "onViewCreated")
        // Setup the RecyclerView for the In-app inventory listing.
        var inAppAdapter: SkuDetailsAdapter = object : SkuDetailsAdapter() {
            override fun onItemClick(item: SkuDetailsItem) {
                launchPurchaseFlow(this@MakePurchaseFragment, view, item)
            }
        }

        var subscriptionAdapter: SkuDetailsAdapter = object : SkuDetailsAdapter() {
            override fun onItemClick(item: SkuDetailsItem) {
                launchPurchaseFlow(this@MakePurchaseFragment, view, item)
            }
        }

        val inAppInventoryRecyclerView: RecyclerView = view.findViewById(R.id.inapp_inventory)
        inAppInventoryRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        inAppInventoryRecyclerView.adapter = inAppAdapter

        // Setup the RecyclerView for the subscription inventory listing.
        val subscriptionRecyclerView: RecyclerView = view.findViewById(R.id.subs_inventory)
        subscriptionRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        subscriptionRecyclerView.adapter = subscriptionAdapter
        // The view model is obtained through ViewModelProvider scoped to this fragment, so billingViewModel must
        // be set before any click can reach launchPurchaseFlow.
        billingViewModel = ViewModelProvider(this).get(BillingViewModel::class.java)

        // Feed the view model's in-app and subscription SKU lists into the adapters.
        billingViewModel.inAppSkuDetailsListLiveData.observe(this, ListObserver(0, inAppAdapter))
        billingViewModel.subsSkuDetailsListLiveData.observe(this, ListObserver(1, subscriptionAdapter))
    }

    // Forwards a non-null list to the adapter selected by index.
    private class ListObserver internal constructor(
        private val index: Int,
        private val target: Any
    ) : Observer<Any?> {
        /**
         * A null list is ignored, so the adapter keeps its previous contents rather than being
         * cleared.
         */
        override fun onChanged(o: Any?) {
            when (index) {
                0 -> (o as List<SkuDetailsItem>?)?.let { (target as SkuDetailsAdapter).submitList(it) }
                1 -> (o as List<SkuDetailsItem>?)?.let { (target as SkuDetailsAdapter).submitList(it) }
                else -> throw NullPointerException()
            }
        }
    }

    companion object {
        @JvmStatic
        fun launchPurchaseFlow(fragment: MakePurchaseFragment, view: View, sku: SkuDetailsItem) {
            // The Activity is taken from fragment.activity; if that yields null the cast to
            // Activity throws, so this is only called while the fragment is attached.
            fragment.billingViewModel.makePurchase(
                fragment.activity as Activity, sku
            )
            Log.d(fragment.logTag, "starting purchase flow for SkuDetail:\n $sku")
        }
    }
}
