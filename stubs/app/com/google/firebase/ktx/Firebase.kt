// Stand-in for Firebase's Kotlin entry point (com.google.firebase:firebase-common-ktx), which is
// not served here. Only the members the app calls exist.
package com.google.firebase.ktx

object Firebase
