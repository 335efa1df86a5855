/*
 * Serves one Fragment per ViewPager position and keeps the saved state of destroyed ones.
 * Fragments and states are tied to the ids from getItemId, so when the data is reordered,
 * notifyDataSetChanged moves them to their new positions instead of leaving them by position.
 * instantiateItem and destroyItem queue adds and removes in one shared transaction, which
 * finishUpdate commits. saveState and restoreState carry the ids, saved states and live fragments
 * through a Bundle; after restoring, the caches are remapped to the current ids.
 */
package com.velrotor.hybrid.spread

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.PagerAdapter

@Suppress("MemberVisibilityCanBePrivate", "ConstantConditionIf", "UNCHECKED_CAST")
abstract class SortableFragmentStatePagerAdapter(private val mFragmentManager: FragmentManager) : PagerAdapter() {

    /**
     * Opened lazily by instantiateItem or destroyItem, shared by both, and committed and cleared
     * only in finishUpdate.
     */
    private var mCurTransaction: FragmentTransaction? = null

    /**
     * Ids as of the last check, indexed by position. mSavedState and mFragments are parallel lists
     * that may be shorter than count and hold null where nothing is cached.
     */
    private var mItemIds: LongArray = LongArray(0)
    private var mSavedState: ArrayList<Fragment.SavedState?> = ArrayList()
    private var mFragments: ArrayList<Fragment?> = ArrayList()
    protected var mCurrentPrimaryItem: Fragment? = null


    init {
        createIdCache()
    }

    /**
     * Return a unique identifier for the item at the given position.
     *
     * @param position Position within this adapter
     * @return Unique identifier for the item at position
     */
    abstract fun getItemId(position: Int): Long

    /**
     * Return the Fragment associated with a specified position.
     */
    abstract fun getItem(position: Int): Fragment

    override fun startUpdate(container: ViewGroup) {}

    /**
     * Check all IDs from getItemId and if any have changed, update mFragments to match
     */
    private fun checkForIdChanges() {
        val count = count
        val itemIds = LongArray(count)
        for (i in 0 until count) {
            itemIds[i] = getItemId(i)
        }
        // Remaps only when the id sequence changed. Each old id is looked up among the new ids,
        // and its saved state and fragment move to that position; ids no longer present lose their
        // entries. Example: old ids [a, b, c] and new [c, a] send slot 0 to 1 and slot 2 to 0, and
        // b is dropped.
        if (!mItemIds.contentEquals(itemIds)) {
            val fragments = ArrayList<Fragment.SavedState?>()
            val fragmentsUpdate = ArrayList<Fragment?>()
            for (i in 0 until count) {
                fragmentsUpdate.add(null)
            }
            for (i in mItemIds.indices) {
                // -2 means the old id was not found. With duplicate ids the first match wins, so a
                // later duplicate overwrites the earlier one's slot.
                var newItemId = -2
                for (j in 0 until count) {
                    if (mItemIds[i] == itemIds[j]) {
                        newItemId = j
                        break
                    }
                }
                if (newItemId >= 0) {
                    if (i < mSavedState.size) {
                        val savedState = mSavedState[i]
                        if (savedState != null) {
                            while (fragments.size <= newItemId) {
                                fragments.add(null)
                            }
                            fragments[newItemId] = savedState
                        }
                    }
                    if (i < mFragments.size) {
                        val mFragment = mFragments[i]
                        if (mFragment != null) {
                            while (fragmentsUpdate.size <= newItemId) {
                                fragmentsUpdate.add(null)
                            }
                            fragmentsUpdate[newItemId] = mFragment
                        }
                    }
                }
            }
            mItemIds = itemIds
            mSavedState = fragments
            mFragments = fragmentsUpdate
        }
    }

    /**
     * This method should be called by the application if the data backing
     * this adapter has changed and associated views should update.
     */
    override fun notifyDataSetChanged() {
        // Remapping before super means the refresh that super triggers in the pager already sees
        // the caches in their new order.
        checkForIdChanges()
        super.notifyDataSetChanged()
    }

    fun createIdCache() {
        // Fills the cache only while it is empty, so later id changes go through checkForIdChanges
        // or saveState.
        if (mItemIds.isEmpty()) {
            val count = count
            if (count > 0) {
                mItemIds = LongArray(count)
                for (i in 0 until count) {
                    mItemIds[i] = getItemId(i)
                }
            }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        createIdCache()

        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (mFragments.size > position) {
            // A cached fragment is returned as is, and no transaction is opened.
            mFragments[position]?.let {
                return@instantiateItem it
            }
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction()
        }

        val fragment = getItem(position)

        if (mSavedState.size > position) {
            mSavedState[position]?.let {
                // Hands the new fragment the state that destroyItem, saveState or restoreState
                // kept for this position.
                fragment.setInitialSavedState(it)
            }
        }
        while (mFragments.size <= position) {
            mFragments.add(null)
        }
        // Stays out of the menu and not user-visible until setPrimaryItem selects it.
        fragment.setMenuVisibility(false)
        fragment.userVisibleHint = false
        mFragments[position] = fragment

        mCurTransaction?.let {
            // Only queued here; the fragment is added when finishUpdate commits.
            it.add(container.getId(), fragment)
        }

        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as Fragment

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction()
        }

        while (mSavedState.size <= position) {
            mSavedState.add(null)
        }

        while (mFragments.size <= position) {
            mFragments.add(null)
        }
        // State is saved from the fragment cached at this position, and only if one is cached. If
        // saving throws IllegalStateException, the slot keeps its older saved state.
        if (mFragments[position] != null) {
            try {
                mSavedState[position] = mFragmentManager.saveFragmentInstanceState(mFragments[position]!!)
            } catch (e: IllegalStateException) {
            }
            mFragments[position] = null
        }

        mCurTransaction!!.remove(fragment)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as Fragment
        // Only the primary fragment shows its menu and has userVisibleHint true; reselecting the
        // same fragment changes nothing.
        if (fragment !== mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem!!.setMenuVisibility(false)
                mCurrentPrimaryItem!!.userVisibleHint = false
            }
            fragment.setMenuVisibility(true)
            fragment.userVisibleHint = true
            mCurrentPrimaryItem = fragment
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        when {
            mCurTransaction == null -> return
            else -> {
                // commitAllowingStateLoss does not throw if the manager's state was already saved,
                // though the change may then be lost on restore.
                mCurTransaction!!.commitAllowingStateLoss()
                mCurTransaction = null
                // Make sure async fragment manager can handle it by running pending transactions.
                Handler(Looper.getMainLooper()).post {
                    // The posted task runs on the main thread after this call has returned, and
                    // does nothing once the manager is destroyed.
                    if (!mFragmentManager.isDestroyed) {
                        mFragmentManager.executePendingTransactions()
                    }
                }
            }
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (obj as Fragment).view === view
    }

    override fun saveState(): Parcelable? {
        var mState: Bundle? = null

        // Refreshes the saved state of each fragment that is still added, and pads mSavedState to
        // at least the length of mFragments.
        for (i in mFragments.indices) {
            while (mSavedState.size <= i) {
                mSavedState.add(null)
            }
            val fragment = mFragments[i]
            if (fragment != null && fragment.isAdded) {
                mSavedState[i] = mFragmentManager.saveFragmentInstanceState(fragment)
            }
        }
        // Ids are recomputed from the current data, so the saved ids match what getItemId returns
        // now.
        mItemIds = LongArray(count)
        for (i in mItemIds.indices) {
            mItemIds[i] = getItemId(i)
        }

        when {
            // The bundle holds "itemids", "states" and one "f<position>" entry per added fragment.
            // Null is returned only when both lists are empty.
            mSavedState.size > 0 -> mState = Bundle().apply {
                if (mItemIds.isNotEmpty()) {
                    putLongArray("itemids", mItemIds)
                }
                val fss = arrayOfNulls<Fragment.SavedState>(mSavedState.size)
                mSavedState.toArray(fss)
                putParcelableArray("states", fss)
            }
        }

        for (i in mFragments.indices) {
            val fragment = mFragments[i]
            if (fragment != null && fragment.isAdded) {
                if (mState == null) {
                    mState = Bundle()
                }
                val key = "f$i"
                mFragmentManager.putFragment(mState, key, fragment)
            }
        }
        return mState
    }

    @Suppress("MemberVisibilityCanBePrivate")
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        state?.let {
            val bundle = state as Bundle
            bundle.classLoader = loader
            mItemIds = bundle.getLongArray("itemids") ?: LongArray(0)
            val states = bundle.getParcelableArray("states")
            mSavedState.clear()
            mFragments.clear()
            states?.let { array ->
                for (i in array.indices) {
                    mSavedState.add(array[i] as Fragment.SavedState?)
                }
            }

            val keys = bundle.keySet()
            for (key in keys) {
                when {
                    // Of the keys saveState writes, only the "f<position>" ones begin with 'f',
                    // and the digits after it give the slot.
                    key.startsWith("f") -> {
                        val index = key.substring(1).toInt()
                        try {
                            val f = mFragmentManager.getFragment(bundle, key)
                            if (f != null) {
                                while (mFragments.size <= index) {
                                    mFragments.add(null)
                                }
                                f.setMenuVisibility(false)
                                mFragments[index] = f
                            }
                        } catch (e: Exception){
                            continue
                        }

                    }
                }
            }
            // Moves the restored caches to the positions their ids hold in the current data, which
            // may differ from when the state was saved.
            checkForIdChanges()
        }
    }
}
