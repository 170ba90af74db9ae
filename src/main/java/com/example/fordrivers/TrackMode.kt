/*
 * Pairs a tracking type with an order4logist value.
 */
package com.example.fordrivers

data class TrackMode(val trackType: String, val order4logist: String)
