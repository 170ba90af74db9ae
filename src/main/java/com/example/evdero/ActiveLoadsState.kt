/*
 * Models a load fetch as still loading, a list of loads, or an error message.
 */
package com.example.evdero

sealed class ActiveLoadsState {
    object Loading : ActiveLoadsState()
    data class Success(val items: List<ActiveLoad>) : ActiveLoadsState()
    data class Error(val message: String) : ActiveLoadsState()
}
