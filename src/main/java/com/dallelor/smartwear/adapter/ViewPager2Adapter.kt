/*
 * Pages through SlideUrlBean entries: Glide loads each imgUrl into the page image, and a tap opens
 * the entry's linkUrl with an ACTION_VIEW intent. Each MyVh gets the same context and list as the
 * adapter and looks up the tapped entry by its adapter position. It also squares its image once,
 * after the first layout.
 */
package com.dallelor.smartwear.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallelor.smartwear.R
import com.dallelor.smartwear.bean.SlideUrlBean

class ViewPager2Adapter(private val context: Context, private val slideList:List<SlideUrlBean>): RecyclerView.Adapter<ViewPager2Adapter.MyVh>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyVh {
        var view = LayoutInflater.from(this.context).inflate(R.layout.slideshow_item,parent,false);
        return MyVh(view, context, slideList);
    }

    override fun onBindViewHolder(holder: MyVh, position: Int) {
        try {
            // Disk caching is turned off, so each bind fetches the image again instead of reading
            // it from disk. This option leaves memory caching unchanged.
            Glide.with(context)
                .load(slideList[position].imgUrl)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(holder.imageView)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return slideList.size
    }

    class MyVh(itemView: View, private val context: Context, private val slideList:List<SlideUrlBean>) : RecyclerView.ViewHolder(itemView){
        val imageView:ImageView = itemView.findViewById(R.id.slideshow)

        init {
            // 在 imageview尺寸确定后执行
            imageView.post {
                // For example, a 1080x720 image becomes 720x720. This runs once per holder, at its
                // first layout, not on every bind.
                val fixedSize = minOf(imageView.width, imageView.height)

                val params = imageView.layoutParams
                params.width = fixedSize
                params.height = fixedSize
                imageView.layoutParams = params
            }

            itemView.setOnClickListener {
                // The position is read at tap time. While the row is being removed it is -1, and
                // the list lookup then throws inside knowProduct's try block.
                knowProduct(adapterPosition)
            }
        }

        /**
         * 了解产品
         */
        private fun knowProduct(position:Int) {
            try {
                // If no app can handle the URI, startActivity throws ActivityNotFoundException,
                // and the catch prints it.
                val intent = Intent(Intent.ACTION_VIEW)
                val content_url = Uri.parse(slideList[position].linkUrl)
                intent.data = content_url
                context.startActivity(intent)
            }catch (e:Exception){
                e.printStackTrace()
            }

        }

    }
}
