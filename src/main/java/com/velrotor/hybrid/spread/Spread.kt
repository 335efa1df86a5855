/*
 * A Parcelable value for one pager spread: a type and a Pages with the left and right page
 * numbers. The type defaults to PAGE, and INTERSTITIAL is the other named constant. Equality and
 * hashCode depend on the type and both page numbers, and getId reuses hashCode. Writing to and
 * reading from a Parcel use the same order: type, left page, right page.
 */
package com.velrotor.hybrid.spread

import android.os.Parcel
import android.os.Parcelable

@Suppress("MemberVisibilityCanBePrivate")
class Spread() : Parcelable {

    companion object {
        const val PAGE = "page"
        const val INTERSTITIAL = "interstitial"

        @JvmField
        val CREATOR: Parcelable.Creator<Spread> = object : Parcelable.Creator<Spread> {
            override fun createFromParcel(parcel: Parcel) = Spread(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Spread>(size)
        }
    }
    @JvmField
    var type: String? = PAGE

    @JvmField
    var pages: Pages = Pages()

    /**
     * Must read in the order writeToParcel writes, or the values land in the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        type = parcel.readString()
        pages.leftPage = parcel.readInt()
        pages.rightPage = parcel.readInt()
    }

    constructor(type: String?, leftPage: Int, rightPage: Int) : this() {
        this.type = type
        this.pages.leftPage = leftPage
        this.pages.rightPage = rightPage
    }

    /**
     * Equal spreads share an id, but different spreads can collide. A null type with pages (1, 2)
     * gives 31 × (31 × 0 + 1) + 2 = 33, and so do pages (0, 33).
     */
    fun getId(): Int {
        return this.hashCode()
    }

    override fun toString(): String {
        return "$type: ${pages.leftPage}, ${pages.rightPage}"
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + pages.leftPage
        result = 31 * result + pages.rightPage
        return result
    }

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other == null || javaClass != other.javaClass -> return false
        }

        other as Spread

        if (pages != other.pages) return false
        if (type != other.type) return false

        return true
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeInt(pages.leftPage)
        parcel.writeInt(pages.rightPage)
    }

    override fun describeContents() = 0
}
