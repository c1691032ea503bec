// Stand-in for the Firebase Realtime Database (see FirebaseDatabase.kt): the data at one location
// as it was when the snapshot was taken.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun exists() = value != null

    fun child(path: String): DataSnapshot = path.split('/').filter { it.isNotEmpty() }
        .fold(this) { snapshot, name -> DataSnapshot(name, (snapshot.value as? Map<*, *>)?.get(name)) }
}
