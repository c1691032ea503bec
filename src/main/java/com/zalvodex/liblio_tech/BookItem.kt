/*
 * Holds one book's metadata. As a data class, it compares equal only when every property matches.
 */
package com.zalvodex.liblio_tech

data class BookItem(
    var id:String,
    var title:String,
    var description:String,
    var authorId:String,
    var authorName:String,
    var categorie:String="aucune",
    var imgUrl:String,
    var fileUrl:String,
    var isDownloaded:Boolean=false
)
