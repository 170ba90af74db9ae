/*
 * Holds one active load's route endpoints, cargo text, urgency flag and whether an offer exists.
 */
package com.example.evdero

data class ActiveLoad(
    val id: String,
    val fromCity: String,
    val fromCountry: String,
    val toCity: String,
    val toCountry: String,
    val cargoText: String,
    val isUrgent: Boolean,
    val hasOffer: Boolean = false
)
