package app.news.feed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.rss.model.FeedResult
import com.prof.rssparser.Parser
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * No constructor arguments, so the default ViewModelProvider factory can create it and tests can
 * call it directly.
 */
class ChannelViewModel(
):   ViewModel() {

    val feedData = MutableLiveData<FeedResult>()
    val errorMessage = MutableLiveData<String?>()

    /**
     * Fetches and parses on viewModelScope, so the work is cancelled when the ViewModel is
     * cleared. postValue delivers the result from any thread.
     * A failed fetch or parse posts its message to errorMessage.
     */
    fun fetchStringData(parser: Parser, url: String) {

        // Without this handler a failed fetch would crash the app; a null message falls back to
        // the exception's toString.
        viewModelScope.launch(CoroutineExceptionHandler { _, e -> errorMessage.postValue(e.message ?: e.toString()) }) {
            val feed = parser.getChannel(url)
            feedData.postValue(feed)
        }
    }

    /**
     * Parses an already downloaded feed; a feed that fails to parse posts its message to
     * errorMessage instead.
     */
    fun loadFile(text: String) {
        // No handler here, so failures are caught inside the coroutine instead.
        viewModelScope.launch {
            try {
                feedData.postValue(Parser().parse(text))
            } catch (e: Exception) {
                // e.message may be null; toString keeps the posted text non-null.
                errorMessage.postValue(e.message ?: e.toString())
            }
        }
    }

}
