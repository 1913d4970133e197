package com.stealthcopter.nexusrevamped.news

import com.google.gson.annotations.SerializedName

/**
 * Data class representing a single news item from the news API.
 */
data class NewsItem(
    @SerializedName("title")
    val title: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("date_from")
    val dateFrom: String, // Format: YYYY-MM-DD

    @SerializedName("date_to")
    val dateTo: String // Format: YYYY-MM-DD
)
