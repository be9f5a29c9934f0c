/*
 * Keeps an ordered stack of ApplicationInstance objects for the app, with the base at index 0 and
 * the newest entry at the end, and tracks which entry is current through currentIndex.
 * getCurrentInstance is the main entry point: it seeds an empty stack and repairs an out-of-range
 * index, and most other getters fall back to it or to the base entry. Other methods pop entries,
 * truncate the stack to a given instance, or look up instances by app key. saveStack takes a
 * snapshot that restoreSavedStack later rebuilds on top of the current base, then applies the
 * result to the running MainActivity.
 */
package com.lanmetra.util

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.LanmetraApi
import java.lang.reflect.Type

@Suppress("MemberVisibilityCanBePrivate", "unused")
open class AppStackManager {
    /**
     * Entries are compared by identity (===) when popping or truncating, so the same object must
     * stay in the list.
     */
    private val instances = ArrayList<ApplicationInstance>()
    /**
     * A value of -1 means no index is set yet; getCurrentInstance replaces it with the last index
     * on first use.
     */
    private var currentIndex : Int = -1
    /**
     * Stays null until the first saveStack call on a non-empty stack.
     */
    private var savedStack: MutableList<ApplicationInstance>? = null

    /**
     * The type of the instances held by the stack
     */
    open fun getInstanceType(): Type {
        // This is open, so a subclass can report a different element type.
        return ApplicationInstance::class.java
    }

    /**
     * The current top-most Instance on the stack
     */
    fun getCurrentInstance() : ApplicationInstance {
        // Seeding here means the index lookup below never runs on an empty list.
        if (instances.size == 0) {
            instances.add ( InstanceFactory.create(OpCode) )
        }

        // For example, with three entries, a currentIndex of -1 or 5 becomes 2.
        if (currentIndex < 0 || currentIndex > instances.size - 1) {
            currentIndex = instances.size - 1
        }
        return instances[currentIndex]
    }

    /**
     * Returns the active subapp instance
     */
    open val subAppInstance: ApplicationInstance
        get() = if (!LanmetraApi.getDefaultFlag() && !getBaseInstance().isContainerApp || instances.size <= 1) ApplicationInstance.getRootInstance() else instances[1]

    /**
     * Returns the active subapp instance or root instance
     * @return the active instance or root instance
     */
    val subAppInstanceOrRoot: ApplicationInstance
        get() = if (LanmetraApi.getDefaultFlag() && instances.size > 1) instances[1] else ApplicationInstance.getRootInstance()

    /**
     * @return the base (lowest level) instance
     */
    fun getBaseInstance(): ApplicationInstance {
        // With zero or one entries, the base and the current instance are the same object.
        return if (instances.size > 1) instances[0] else getCurrentInstance()
    }

    /**
     * Returns the base instance if the current instance has auth sessions
     * @return the base instance or the current instance
     */
    val authenticatedInstance: ApplicationInstance
        get() {
            val currentInstance = getCurrentInstance()
            val authSessions = currentInstance.authManager?.sessions

            // Any session on the current instance sends the caller to the base instance instead.
            return if (!ListUtils.isEmpty(authSessions)) getBaseInstance() else currentInstance
        }

    val activeInstance: ApplicationInstance
        get() {
            // The fallback is the static ApplicationInstance.getCurrentInstance, not this class's
            // getCurrentInstance.
            return if (LanmetraApi.getDefaultFlag() && instances.size > 1) instances[1] else ApplicationInstance.getCurrentInstance()
        }

    fun findOrAddInstance(appKey: String): ApplicationInstance {
        // check if we have a different instance for this appkey
        for (i in instances.indices.reversed()) {
            val instance = instances[i]
            if (instance.appKey.equals(appKey, ignoreCase = true))
                return instance
        }

        // lastly, create the instance
        val instance = InstanceFactory.create(appKey)
        instances.add(instance)
        return instance
    }

    /**
     * lastOrNull returns the topmost instance that can become home.
     */
    fun getHomeInstance(): ApplicationInstance = instances.lastOrNull { it.canBecomeHome() } ?: getBaseInstance()

    fun getChatProviderInstance(): ApplicationInstance = getCurrentInstance().takeIf { it.isChatEnabled } ?: getBaseInstance()

    fun getSearchProviderInstance(): ApplicationInstance = getCurrentInstance().takeIf { it.isSearchEnabled } ?: getBaseInstance()

    fun getInstanceCount(): Int {
        return instances.size
    }

    val previousInstance: ApplicationInstance?
        get() {
            // For a stack of size 3 this returns instances[1].
            return if (instances.size > 1) instances[instances.size - 2] else null
        }

    fun containsAppKey(appKey: String?): Boolean {
        if (appKey == null)
            return false

        for (instance in instances) {
            if (instance.appKey.equals(appKey, ignoreCase = true))
                return true
        }
        return false
    }

    /**
     * clears all cookies
     */
    fun clearAllCookies() {
        // stack is the same list object, so the callback sees the list as it stands when cookie
        // removal finishes.
        val stack = instances
        CookieManager.getInstance().removeAllCookies { _ ->
            WebStorage.getInstance().deleteAllData()

            for (instance in stack) {
                instance.appUser.setSapToken(null)

                if (instance.authManager?.sessions != null) {
                    for (session in instance.authManager.sessions) {
                        session.invalidate()
                        session.isActive = false
                    }
                }
            }
        }
    }

    fun removeCurrentInstance() : ApplicationInstance? {
        // After removal the index points at the entry below; at -1, the next getCurrentInstance
        // call resets it to the top.
        if (currentIndex>=0) {
            val instance = instances[currentIndex]
            Log.d("AppStackManager","Removing instance ${instance.appKey}")
            instances.removeAt(currentIndex)
            currentIndex--
            return instance
        }
        return null
    }

    /**
     * pops instances until the specified instance is at the top of the stack
     * @param instance the instance to search
     */
    fun popInstancesUntil(instance: ApplicationInstance) {
        // Each pass removes the top entry until an entry identical to instance is current.
        if (getCurrentInstance() !== instance) {
            while (getCurrentInstance() !== instance) {
                removeCurrentInstance()
            }
        }
    }

    fun clearSavedStack() {
        savedStack?.clear()
    }

    fun restoreSavedStack() {
        savedStack?.let {
            if ( it.size > 0) {
                // Saved entries from index 1 upward are appended to the current base, so the saved
                // base is not re-added. For example, saved [A,B,C] with the current stack [A,D]
                // gives [A,B,C] with index 2.
                popInstancesUntil(this.getBaseInstance())

                savedStack?.let {
                    if ( it.size > 1 ) {
                        for (index in 1 ..  it.size - 1)
                            instances.add (it[index])
                    }
                }

                currentIndex = instances.size - 1
                // Emptying the snapshot makes a second restore do nothing.
                clearSavedStack()

                // When the flag is set and the root instance is on top, the activity is finished
                // instead of being given an instance.
                if (LanmetraApi.getDefaultFlag() && getCurrentInstance() === ApplicationInstance.getRootInstance()) {
                    TheChurchApp.getCurrentActivity().finish()
                    return
                }

                if (TheChurchApp.getCurrentActivity() is MainActivity) {
                    val mainActivity = TheChurchApp.getCurrentActivity() as MainActivity
                    mainActivity.applyAppInstance(getCurrentInstance())
                }
            }
        }
    }

    /**
     * Saves the current stack
     */
    fun saveStack() {
        // An empty stack leaves the previous snapshot unchanged. The snapshot is a separate list
        // holding the same references.
        if (instances.size > 0) {
            if( savedStack == null)
                savedStack = ArrayList()

            savedStack?.clear()

            for (instance in instances) {
                savedStack?.add(instance)
            }
        }
    }

    /**
     * Sets the current instance, removing every instance above it
     * @param value  The current instance
     */
    fun setCurrentInstance(value: ApplicationInstance) {

        var currentInstance : ApplicationInstance? = null

        // Entries above value are removed from the top down. If value is absent the list ends up
        // empty, and the next getCurrentInstance call seeds it again.
        for ( i in instances.size-1 downTo 0) {
            val app = instances[i]

            if (app === value) {
                currentIndex = i
                currentInstance = app
                break
            }
            instances.removeAt(i)
        }

        if (currentInstance != null) {
            // This is logged only when value was found.
            val text = String.format("setCurrentInstance:: App Key: %s Is Sub App: %b",currentInstance.appKey,currentInstance.isSubApp)
            Log.d("AppStackManager", text)
        }
    }

    companion object {

        /**
         * This app key is used to seed an empty stack.
         */
        private const val OpCode = "JT6G8P"
    }
}
