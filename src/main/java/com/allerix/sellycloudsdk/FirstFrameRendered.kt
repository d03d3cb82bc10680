/*
 * Moves the player to the playing state, then fires the first-frame notification.
 */
package com.allerix.sellycloudsdk

internal suspend fun WhepClient.firstFrameRendered() {
    dispatchState(SCPlayerState.SCPlayerStatePlaying, "First frame rendered")
    notifyFirstFrameRendered()
}
