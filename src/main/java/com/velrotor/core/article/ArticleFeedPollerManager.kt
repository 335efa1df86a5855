package com.velrotor.core.article

import com.velrotor.core.ArticleCore
import com.velrotor.core.Core
import com.velrotor.core.util.SerialCoroutineSuspendActions
import kotlin.reflect.KClass

object ArticleFeedPollerManager {
  /**
   * The putPoller and removePoller bodies run as suspend blocks through this helper, and within
   * this object the two maps below are read and written only from those blocks or the internal
   * functions they call.
   */
  private val serialCoroutineSuspendActions = SerialCoroutineSuspendActions()

  /**
   * Holds the current PollerValue for each owner key, so replacing or removing a poller knows
   * which interval count to take back.
   */
  internal val pollerMap = mutableMapOf<PollerKey, PollerValue>()
  /**
   * For each parameters object, counts how many registered pollers use each interval. The smallest
   * key is the interval of the one configuration-core poller for those parameters; for example,
   * {60:1, 30:2} means a single poller running every 30.
   */
  private val countByIntervalByParameters = mutableMapOf<ArticleCore.LoadArticlesParameters, MutableMap<Int, Int>>()

  data class PollerKey(val ownerClass: KClass<*>, val ownerPollerId: String)
  data class PollerValue(val loadArticlesParameters: ArticleCore.LoadArticlesParameters, val interval: Int)

  fun putPoller(
      ownerClass: KClass<*>, ownerPollerId: String,
      loadArticlesParameters: ArticleCore.LoadArticlesParameters, interval: Int
  ) =
      putPoller(PollerKey(ownerClass, ownerPollerId), PollerValue(loadArticlesParameters, interval))

  fun putPoller(
      pollerKey: PollerKey,
      loadArticlesParameters: ArticleCore.LoadArticlesParameters, interval: Int
  ) =
      putPoller(pollerKey, PollerValue(loadArticlesParameters, interval))

  /**
   * An equal value under the same key changes nothing. A different value first releases the old
   * value's count, then counts the new one, and only then is stored in pollerMap.
   */
  fun putPoller(pollerKey: PollerKey, pollerValue: PollerValue) =
      serialCoroutineSuspendActions {
        // If the key already polls with a different value, remove the earlier PollerValue
        pollerMap[pollerKey]?.let {
          if (pollerValue != it) {
            removePollerValue(it)
          }
        }

        // If the old value is still here, it equals the new one, so counting it again would leave
        // an extra count that no later remove would take back.
        if (pollerMap[pollerKey] != pollerValue) {
          putPollerValue(pollerValue)
        }
        pollerMap[pollerKey] = pollerValue
      }

  internal suspend fun putPollerValue(pollerValue: PollerValue) {
    val parameters = pollerValue.loadArticlesParameters
    val interval = pollerValue.interval
    val countByInterval = countByIntervalByParameters.getOrPut(parameters) {
      mutableMapOf()
    }

    // This is read before the new interval is counted, so it still holds the minimum that is
    // currently configured.
    val currentMinInterval = countByInterval.keys.minOrNull()

    val count = countByInterval[interval]
    // For example, {60:1} with interval 30 becomes {60:1, 30:1}; the old minimum was 60 and 30 <
    // 60, so the configured poller is removed and added again at 30.
    countByInterval[interval] = if (count == null) 1 else count + 1

    val pollerName = getPollerName(parameters)

    // If polling on a faster interval than previously set,
    // overwrite polling configuration with new interval
    currentMinInterval?.let {
      if (interval < it) {
        removeConfigurationCorePoller(pollerName)
      }
    }

    // If polling with a greater or equal interval than previously set,
    // then that one is already set as a poller - so no need to act
    if (currentMinInterval != null && interval >= currentMinInterval) {
      return
    }

    putConfigurationCorePoller(pollerName, interval, parameters)
  }

  fun removePoller(ownerClass: KClass<*>, ownerPollerId: String) =
      removePoller(PollerKey(ownerClass, ownerPollerId))

  fun removePoller(pollerKey: PollerKey) =
      serialCoroutineSuspendActions {
        Core.log("removePoller($pollerKey)")
        pollerMap[pollerKey]?.let {
          Core.log("Removing poller value $it for key $pollerKey")
          removePollerValue(it)
          pollerMap.remove(pollerKey)
        }
      }

  /**
   * Mirrors putPollerValue: it decrements the interval count and rebuilds the configured poller
   * only when the minimum changes or no entry is left.
   */
  internal suspend fun removePollerValue(pollerValue: PollerValue) {
    val parameters = pollerValue.loadArticlesParameters
    val interval = pollerValue.interval
    val countByInterval = countByIntervalByParameters[parameters]

    if (countByInterval == null) {
      Core.errorLog("Missing parameter entry to $parameters")
      return
    }

    val count = countByInterval[interval]
    if (count == null) {
      Core.errorLog("Missing interval count entry for $interval")
      return
    }
    // The map cannot be empty here, because it still holds this interval's count.
    val currentMinInterval = countByInterval.keys.min()
    val newMinInterval =
        if (count == 1) {
          countByInterval.remove(interval)
          countByInterval.keys.minOrNull()
        } else {
          countByInterval.put(interval, count - 1)
          currentMinInterval
        }

    // Dropping the empty entry makes a later put for these parameters count as the first one.
    if (newMinInterval == null) {
      countByIntervalByParameters.remove(parameters)
    }

    val pollerName = getPollerName(parameters)

    // The configured poller is replaced if the minimum polling interval changed,
    // and removed if the last poller entry with corresponding parameters was removed
    if (newMinInterval == null || newMinInterval != currentMinInterval) {
      removeConfigurationCorePoller(pollerName)
      newMinInterval?.let {
        putConfigurationCorePoller(pollerName, it, parameters)
      }
    }
  }

  /**
   * Builds one name per parameters object from its string form, so all owners that share
   * parameters share one configured poller, which is removed by the same name.
   */
  private fun getPollerName(parameters: ArticleCore.LoadArticlesParameters) =
      "${ArticleFeedPollerManager::class.simpleName}:$parameters"

  private suspend fun removeConfigurationCorePoller(pollerName: String) {
      Core.configurationCore.removePollerSuspending(pollerName)
  }

  private suspend fun putConfigurationCorePoller(pollerName: String, interval: Int, parameters: ArticleCore.LoadArticlesParameters) {
      Core.configurationCore.addPollerSuspending(
        pollerName,
        interval.toLong(),
        0L
      ) {
        // Each run loads articles for the captured parameters and only logs the resulting status.
        Core.articleCore.loadArticles(parameters) { status ->
          Core.log("Poller '$pollerName' loaded articles with status $status")
        }
      }
  }
}
