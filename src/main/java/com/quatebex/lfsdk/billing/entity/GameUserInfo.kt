/*
 * Immutable game and character ids and character name, with no clearing or custom rendering.
 */
package com.quatebex.lfsdk.billing.entity

data class GameUserInfo (
    val gameId: String,
    val characterId: String,
    val characterName: String
)
