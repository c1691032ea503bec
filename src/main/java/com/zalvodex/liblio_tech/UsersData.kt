/*
 * Holds a user's id, name, email and password. Equality compares all four.
 */
package com.zalvodex.liblio_tech

data class UsersData(var id:String,var name:String,var email:String,var password:String)
