/*
 * Receives messages posted from the article page and routes them to the activity, shared
 * preferences or the bookmark core. A failed swipe in the bookmarks view moves to the neighbouring
 * bookmarked article by restarting the activity with it.
 */
package com.velrotor.hybrid.articlecontentview

import android.widget.Toast

import com.velrotor.core.ArticleViewContentCore
import com.velrotor.core.Core
import com.velrotor.core.db.ArticleContent

class ArticlePostMessageReceiver(private val activity: ArticleContentActivity) : ArticleViewContentCore.IncomingPostMessageReceiver {
    override fun openedArticle(key: String) {
        // When the webview callback that an article has been opened, track that in the app
        activity.trackNewArticle(key)

        activity.setupAudioStatus(key)
    }

    override fun initializedContent() {
    }

    override fun shareArticle(key: String) {
        Toast.makeText(activity, "Sharing ist noch nicht implementiert", Toast.LENGTH_SHORT).show()
    }

    override fun openAudioPlayer(key: String) {
        activity.openAudioDialog(key)
    }

    override fun openedGallery(key: String) {
    }

    override fun closedGallery(key: String) {
    }

    override fun toggleDarkMode(activate: Boolean) {
        activity.setDarkmode(activate)
    }

    override fun setFontSize(fontSize: Int) {
        Core.log("ArticleContent: setFontsize: $fontSize")

        val sharedPreferences = activity.sharedPreferences
        val editor = sharedPreferences.edit()
        // The font size is stored under article_fontsize, and apply writes it in the background
        // without blocking the caller.
        editor.putInt("article_fontsize", fontSize)
        editor.apply()
    }

    override fun toggleAudio(key: String, play: Boolean, url: String) {
        // Only key is passed on, and the activity switches the playback status for it by itself.
        activity.toggleAudioPlayerStatus(key)
    }

    override fun toggleBookmark(key: String, add: Boolean) {
        Core.log("ArticleContent: toggleBookmark $key $add")
        // The add flag is not passed on: the core toggles the bookmark for key, with fixed values
        // for the other arguments.
        Core.bookmarkCore.toggleBookmark(key, "EPaper", "Article", false)
    }

    override fun togglePlaylist(key: String, add: Boolean, url: String) {
        activity.addOrRemoveFromPlaylist(key, add, url)
    }

    override fun failedSwipe(direction: ArticleViewContentCore.IncomingPostMessageReceiver.Direction) {
        // Only swipes in the bookmarks source are handled, and only when an old article key is
        // known.
        if (activity.source == "Bookmarks") {
            activity.oldArticleKey?.let { oldArticleKey ->
                failedBookmarksSwipe(direction, oldArticleKey)
            }
        }
    }

    private fun failedBookmarksSwipe(direction: ArticleViewContentCore.IncomingPostMessageReceiver.Direction, oldArticleKey: String) {
        val currentArticleContent = activity.getArticle(oldArticleKey)
        val currentArticleIndex = activity.bookmarkedarticles.indexOf(currentArticleContent)
        // indexOf relies on ArticleContent equality, so an article not in the bookmark list gives
        // -1 and the swipe is dropped.
        if (currentArticleIndex < 0) return
        val nextArticleContent: ArticleContent?
        if (direction == ArticleViewContentCore.IncomingPostMessageReceiver.Direction.PREVIOUS) {
            val previousIndex = currentArticleIndex - 1
            nextArticleContent = if (previousIndex >= 0) {
                activity.bookmarkedarticles[previousIndex]
            } else {
                null
            }
        } else {
            val potentialNextIndex = currentArticleIndex + 1
            nextArticleContent = if (potentialNextIndex < activity.bookmarkedarticles.size) {
                activity.bookmarkedarticles[potentialNextIndex]
            } else {
                null
            }
        }
        nextArticleContent?.let { articleContent ->
            if (!activity.restartingActivity) {
                activity.restartingActivity = true
                activity.restartActivity(articleContent)
            }
        }
    }
}
