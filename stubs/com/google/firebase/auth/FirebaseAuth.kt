// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): email and password
// accounts kept in memory for the life of the process. Results come back as play-services Tasks,
// whose listeners run on the main thread after the call returns.
package com.google.firebase.auth

import android.app.Application
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.currentApplication
import java.util.UUID

/**
 * Accounts and the signed-in user are kept only in memory, one set per Application, so both are
 * gone when the process ends, unlike Firebase, which stores accounts on its servers and restores
 * the signed-in user after a restart.
 */
class FirebaseAuth private constructor(private val app: Application) {
    private class Account(val uid: String, val password: String)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val problem = when {
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> "The email address is badly formatted."
            password.length < 6 -> "The given password is invalid. [ Password should be at least 6 characters ]"
            accounts.containsKey(email) -> "The email address is already in use by another account."
            else -> null
        }
        // Each failure is a plain Exception carrying only the message, unlike Firebase, which
        // gives FirebaseAuthException subclasses such as FirebaseAuthWeakPasswordException.
        if (problem != null) return Tasks.forException(Exception(problem))
        val account = Account(UUID.randomUUID().toString().replace("-", ""), password)
        accounts[email] = account
        return signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
            ?: return Tasks.forException(Exception("There is no user record corresponding to this identifier."))
        if (account.password != password) {
            return Tasks.forException(Exception("The password is invalid or the user does not have a password."))
        }
        return signIn(account)
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(account: Account): Task<AuthResult> {
        currentUser = FirebaseUser(account.uid)
        return Tasks.forResult(AuthResult())
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic
        fun getInstance(): FirebaseAuth {
            val app = currentApplication()
            return instance?.takeIf { it.app === app } ?: FirebaseAuth(app).also { instance = it }
        }
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor()
