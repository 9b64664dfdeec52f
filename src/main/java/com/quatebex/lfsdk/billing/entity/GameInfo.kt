/*
 * Holds the game and character ids and character name, clearable in place and rendered by toString
 * as a JSON-like object string.
 */
package com.quatebex.lfsdk.billing.entity

data class GameInfo (
    var gameId: String = "",
    var characterId: String = "",
    var characterName: String = ""
) {
    fun clear() {
        this.gameId = ""
        this.characterId = ""
        this.characterName = ""
    }

    override fun toString(): String {
        return "{" +
                "\"gameId\":\"" + gameId + "\"," +
                "\"characterId\":\"" + characterId + "\"," +
                "\"characterName\":\"" + characterName + "\"" +
                "}"
    }
}
