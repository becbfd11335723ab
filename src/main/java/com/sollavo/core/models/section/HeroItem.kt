/*
 * Holds one hero banner entry, either empty or read from JSON. A missing hero_url or list key
 * becomes an empty string.
 */
package com.sollavo.core.models.section

import com.sollavo.core.models.TileModel
import org.json.JSONObject

class HeroItem {
    var url: String = ""
    var openList: String = ""
    var relatedTile: TileModel? = null
    var delay = 5
    var title: String ? = ""
    var subtitle: String ? = ""

    constructor()

    constructor(json: JSONObject) {
        this.url = json.optString("hero_url")
        this.openList = json.optString("list")
        // A missing "delay" keeps the default of 5.
        this.delay = json.optInt("delay", delay)
        // Missing title or subtitle becomes an empty string.
        this.title = json.optString("title", "")
        this.subtitle = json.optString("subtitle", "")
    }
}
