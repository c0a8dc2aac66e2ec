/*
 * Shows a list of support phone numbers and opens the phone dialer with the tapped number filled
 * in. addView supplies the layout that initBar and initView look their views up in. ContactAdapter
 * turns each string in numList into a row. The item click listener reads the tapped number from
 * that same list by its position.
 */
package com.dallelor.smartwear.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.dallelor.smartwear.R

class ContactActivity : NoBluetoothBaseActivity() {

    /**
     * The adapter and the click listener share this one list, so a row's position is also the
     * index of its number here.
     */
    private val numList: ArrayList<String> = arrayListOf("400 000 0000")

    override fun initBar() {
        findViewById<TextView>(R.id.title_left).text = getString(R.string.contactService)
        findViewById<ImageView>(R.id.backLeft).setOnClickListener {
            onBackPressed()
        }
    }

    override fun initView() {
        initListView()
    }

    private fun initListView() {
        findViewById<ListView>(R.id.contactListView).adapter = ContactAdapter(this, numList)
        // ACTION_DIAL only fills in the number in the dialer and does not place the call, so no
        // call permission is involved.
        findViewById<ListView>(R.id.contactListView).setOnItemClickListener { parent, view, position, id ->
            val intent = Intent("android.intent.action.DIAL", Uri.parse("tel:" + numList[position]))
            startActivity(intent)
        }
    }

    override fun addView(): Int {
        return R.layout.activity_contact
    }

    class ContactAdapter(private val context: Context, private val list: ArrayList<String>) :
        BaseAdapter() {

        class ViewHolder {
            var contactTxt: TextView? = null
        }

        /**
         * A recycled convertView reuses the ViewHolder kept in its tag, so findViewById runs only
         * once for each newly inflated row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.contact_item, null)
                holder = ViewHolder()
                holder.contactTxt = view.findViewById(R.id.phoneNum)
                // The holder is stored in the tag so the else branch can cast it back when this
                // view is recycled.
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            holder.contactTxt?.text = "${list[position]}"
            return view
        }

        override fun getItem(position: Int): String {
            return list[position]
        }

        /**
         * The row id is just its position; no separate stable id is kept.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return list.size
        }
    }
}
