package com.stealthcopter.nexusrevamped.news

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.stealthcopter.nexusrevamped.settings.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Repository for fetching and caching news from the API.
 */
class NewsRepository(
    private val settings: Settings = Settings()
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    companion object {
        private const val NEWS_API_URL = "https://app.example/api/news.json"
    }

    /**
     * Fetches news if the settings say a fetch is due.
     * Returns cached news regardless of fetch outcome.
     */
    suspend fun fetchNewsIfNeeded(): List<NewsItem> = withContext(Dispatchers.IO) {
        if (settings.shouldFetchNews()) {
            fetchFromNetwork()
        }
        // Whether or not the fetch ran or succeeded, the answer always comes from the cache, so an
        // offline call still returns the last good news.
        return@withContext getCachedNews()
    }

    /**
     * Fetches news from the network and caches it.
     */
    private fun fetchFromNetwork() {
        try {
            val request = Request.Builder()
                .url(NEWS_API_URL)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { json ->
                        if (json.isNotEmpty()) {
                            // The fetch time is recorded only with a non-empty successful body, so
                            // errors leave a fetch due on the next call and keep the old cache.
                            settings.setNewsJson(json)
                            settings.setNewsLastFetchTime(System.currentTimeMillis())
                            Timber.d("News fetched successfully")
                        }
                    }
                } else {
                    Timber.w("News fetch failed: ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Every failure, including I/O and timeouts, stops here; callers never see network
            // errors.
            Timber.e(e, "Failed to fetch news")
        }
    }

    /**
     * Gets cached news from settings.
     */
    private fun getCachedNews(): List<NewsItem> {
        val json = settings.getNewsJson() ?: return emptyList()

        return try {
            val type = object : TypeToken<List<NewsItem>>() {}.type
            // Gson yields null for an empty or "null" document; the !! turns that into an
            // exception so it ends as an empty list.
            gson.fromJson<List<NewsItem>>(json, type)!!
        } catch (e: Exception) {
            Timber.e(e, "Failed to parse cached news")
            emptyList()
        }
    }

    /**
     * Gets the current live news item (within date range and not dismissed).
     * Returns null if no news is currently live.
     */
    fun getCurrentLiveNews(): NewsItem? {
        val allNews = getCachedNews()
        // Skip dismissed news
        val activeNews = allNews.filter { !settings.isNewsDismissed(it.title) }
        val today = dateFormat.parse(dateFormat.format(Date()))!!

        // Items are checked in list order and only the first live one is returned.
        return activeNews.firstOrNull { item ->
            try {
                // Parsed dates are midnight in the default time zone, compared against today's
                // midnight, so an item is live through its whole end date.
                val dateFrom = dateFormat.parse(item.dateFrom)
                val dateTo = dateFormat.parse(item.dateTo)

                if (dateFrom == null || dateTo == null) return@firstOrNull false

                // Check if today is within the date range
                !today.before(dateFrom) && !today.after(dateTo)
            } catch (e: Exception) {
                Timber.e(e, "Failed to parse news dates")
                false
            }
        }
    }
}
