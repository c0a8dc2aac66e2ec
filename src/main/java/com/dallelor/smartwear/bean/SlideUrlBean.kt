/*
 * Holds an image URL and a link URL as two non-null strings.
 */
package com.dallelor.smartwear.bean

data class SlideUrlBean(
    val imgUrl:String,
    val linkUrl:String
)
