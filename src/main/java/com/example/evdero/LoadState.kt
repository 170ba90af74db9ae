/*
 * States of one RemoteLoad request, ending in Success with the load or Error with a message.
 */
package com.example.evdero

import com.example.fordrivers.RemoteLoad

sealed class LoadState {
    object Idle : LoadState()
    object Loading : LoadState()
    data class Success(val load: RemoteLoad) : LoadState()
    data class Error(val message: String) : LoadState()
}
