/*
 * Lists three support entries and opens DocumentActivity for the chosen one, passing a document
 * code of 3, 4 or 5 together with the latest SupportDocBean. initBar reads a BluetoothBean from
 * the "bean" intent extra and asks the view model for documents matching its name. observerData
 * stores each result in docBean, so an entry tapped before any result arrives passes null.
 */
package com.dallelor.smartwear.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dallelor.smartwear.R
import com.dallelor.smartwear.adapter.UserManualAdapter
import com.dallelor.smartwear.bean.BluetoothBean
import com.dallelor.smartwear.bean.SupportDocBean
import com.dallelor.smartwear.utils.isSingleClick
import com.dallelor.smartwear.utils.setLastBtnId
import com.dallelor.smartwear.viewmodel.SupportDocViewModel

class UserManualActivity: NoBluetoothBaseActivity(), View.OnClickListener {
    private var bean: BluetoothBean? = null;
    private var docBean : SupportDocBean? = null;

    private val viewModel: SupportDocViewModel by lazy {
        ViewModelProvider(this, SupportDocViewModel.Factory(application)).get(SupportDocViewModel::class.java)
    }

    override fun initBar() {
        try{
            findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
            findViewById<TextView>(R.id.title_left).text = getString(R.string.support)
            // Without the extra no request is made and docBean stays null; a wrong type fails the
            // cast and is caught below.
            intent.getSerializableExtra("bean")?.let { serializeObj ->
                bean = serializeObj as BluetoothBean
                viewModel.getSupportDoc(bean?.name)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    override fun initView() {
        setLastBtnId(-99);

        initListView()

        observerData()
    }

    private fun initListView() {
        try{
            val help = resources.getStringArray(R.array.user_manual);
            val adapter = UserManualAdapter(this, help);
            findViewById<ListView>(R.id.listview).adapter = adapter;

            findViewById<ListView>(R.id.listview).onItemClickListener = object: AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                    // Taps that isSingleClick rejects are ignored.
                    if (isSingleClick(view.id)) {
                        // Positions must match the order of R.array.user_manual; any position past
                        // 2 does nothing.
                        when (position) {
                            0 -> {
                                val title = getString(R.string.start_guide);
                                startIntent(DocumentActivity::class.java, title, 3, docBean);
                            }
                            1 -> {
                                val title = getString(R.string.manual);
                                startIntent(DocumentActivity::class.java, title, 4, docBean);
                            }
                            2 -> {
                                val title = getString(R.string.faq_act_title);
                                startIntent(DocumentActivity::class.java, title, 5, docBean);
                            }
                        }
                    }
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // The clicked view is compared against the back icon by reference.
        if (v == findViewById<ImageView>(R.id.backLeft)) {
            onBackPressed();
        }
    }

    private fun observerData(){
        // Each emission replaces docBean, so the next tap uses the newest result.
        viewModel.docData.observe(this, Observer { docBean = it })

        // Errors are ignored and docBean keeps its last value.
        viewModel.docError.observe(this, Observer { })
    }

    override fun addView(): Int {
        return R.layout.activity_user_manual;
    }

}
