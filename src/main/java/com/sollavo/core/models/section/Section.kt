/*
 * Base for sections that carry a sort order and supported tile types, identified by the text of
 * their source JSON.
 */
package com.sollavo.core.models.section

import android.os.Parcel
import com.sollavo.core.models.Model
import com.sollavo.core.models.TileModel
import org.json.JSONObject

abstract class Section : Model {

    var order = 0

    lateinit var supportedTypes: ArrayList<TileModel.Type>
    val arr = IntArray(5)

    constructor() {}

    constructor(parcel: Parcel) {
    }

    constructor(json: JSONObject) : super(json)

    override fun generateIdentifier(): String {
        // Throws if the section holds no JSON.
        return _json!!.toString()
    }
}
