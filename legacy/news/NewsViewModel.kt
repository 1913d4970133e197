package com.stealthcopter.nexusrevamped.news

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * ViewModel for managing news display state.
 */
class NewsViewModel : ViewModel() {

    private val repository = NewsRepository()

    private val _currentNews = MutableLiveData<NewsItem?>()
    val currentNews: LiveData<NewsItem?> = _currentNews

    /**
     * Loads news from the API (if needed) and determines if there's current news to display.
     * Updates [currentNews] with the news item or null.
     */
    fun loadNews() {
        viewModelScope.launch {
            try {
                repository.fetchNewsIfNeeded()
                // viewModelScope runs on the main thread, so setting value directly is allowed
                // here.
                _currentNews.value = repository.getCurrentLiveNews()
            } catch (e: Exception) {
                Timber.e(e, "Error loading news")
                // On any error no news is shown, not stale news.
                _currentNews.value = null
            }
        }
    }
}
