/*
 * Holds one load as received from the server, with driver fields defaulting to empty or zero when
 * not given.
 */
package com.example.fordrivers

data class RemoteLoad(
    val id: String,
    val fromCity: String,
    val fromCountry: String,
    val toCity: String,
    val toCountry: String,
    val cargoText: String,
    val isUrgent: Boolean,
    val order4logist: String,
    val driverCode: String = "",
    val driverToken: String = "",
    val status: String = "",
    val driverAccepted: Int = 0
)
