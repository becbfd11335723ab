/*
 * Reads a section's order, title, scroll flag, items per row, tile types and collection names from
 * JSON. The companion object serves as the Parcelable creator. compareTo sorts sections by order.
 */
package com.sollavo.core.models.section

import android.os.Parcel
import android.os.Parcelable
import com.sollavo.core.models.TileModel
import org.json.JSONObject

class SectionModel : Section, Comparable<SectionModel> {

    lateinit var title: String
    var scroll = false
    var itemsPerRaw: Int = 0

    lateinit var supportedCollections: ArrayList<String>

    companion object CREATOR : Parcelable.Creator<SectionModel> {
        const val ORDER_KEY = "order"
        const val TITLE_KEY = "title"
        const val SCROLL_KEY = "scroll"
        const val ITEMS_PER_ROW_KEY = "items_per_row"
        const val TYPES_KEY = "types"
        const val COLLECTIONS_KEY = "lists"

        override fun createFromParcel(parcel: Parcel): SectionModel {
            return SectionModel(parcel)
        }

        override fun newArray(size: Int): Array<SectionModel?> {
            return arrayOfNulls(size)
        }
    }

    constructor() {}

    constructor(json: JSONObject) : super(json) {
    }

    constructor(parcel: Parcel) : super(parcel) {
    }

    /**
     * With null JSON, every field keeps its current value.
     */
    public override fun setJSONObject(jsonObject: JSONObject?) {
        super.setJSONObject(jsonObject)

        if (jsonObject != null) {
            order = jsonObject.optInt(ORDER_KEY)
            title = jsonObject.optString(TITLE_KEY)
            scroll = jsonObject.optBoolean(SCROLL_KEY)
            itemsPerRaw = jsonObject.optInt(ITEMS_PER_ROW_KEY)

            // supportedTypes is set only when "types" is non-empty. Otherwise it keeps any earlier
            // list, or stays unset and throws when read. For example, "a,b" gives two types, and
            // spaces around the commas are kept in each piece.
            val t = jsonObject.optString(TYPES_KEY)
            if (t.isNotEmpty()) {
                val strs = t.split(",")
                supportedTypes = ArrayList<TileModel.Type>()
                for (str in strs) {
                    val type = TileModel.Type.typeForString(str)
                    supportedTypes.add(type)
                }
            }

            // supportedCollections is replaced by a fresh list on every non-null parse, so it is
            // empty when "lists" is missing or empty.
            supportedCollections = ArrayList<String>()
            val c = jsonObject.optString(COLLECTIONS_KEY)
            if (c.isNotEmpty()) {
                val strs = c.split(",")
                if (strs.isNotEmpty()) {
                    for (str in strs) {
                        supportedCollections.add(str)
                    }
                }
            }
        }
    }

    /**
     * Sections sort in ascending order, and two sections with the same order compare as equal.
     */
    override fun compareTo(other: SectionModel): Int {
        return order.compareTo(other.order)
    }

}
