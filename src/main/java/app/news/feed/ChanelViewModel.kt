package app.news.feed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prof.rssparser.Channel
import com.prof.rssparser.Parser
import kotlinx.coroutines.launch

class ChanelViewModel(
):   ViewModel() {

    val feedData = MutableLiveData<Channel>()

    /**
     * Fetches and parses on viewModelScope, so the work is cancelled when the ViewModel is
     * cleared. postValue delivers the result from any thread.
     */
    fun fetchStringData(channel: Parser, url: String) {

        viewModelScope.launch {
            val xParser = channel.getChannel(url)
            feedData.postValue(xParser)
        }
    }

}
