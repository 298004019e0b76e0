/*
 * Tracks feed load errors and load durations, each labeled by a feed type, and extracts a type
 * from a query string. getQueryType reads the m parameter of an ampersand-separated message and
 * strips its menu- prefix, and its result can be passed as the type label to the other two
 * methods.
 */
package com.torneno.monitoring.prometheus;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.util.Optional;

public final class FeedPrometheusMetrics {
  /**
   * Bucket bounds in seconds.
   */
  private static final double[] FEED_RESPONSE_TIME_BUCKETS = { .1, .5, 1, 5 };

  private FeedPrometheusMetrics() {}

  private static final Counter feedErrorCount = Counter.build()
      .name("appian_feed_error_count").help("Feed error load count" + OldMetricsHandlerUtil.provideRenameSuffix("appian_feed_error_count"))
      .labelNames("type").register();

  private static final Histogram feedResponseTimes = Histogram.build()
      .buckets(FEED_RESPONSE_TIME_BUCKETS).name("appian_feed_load_duration_seconds").help("Feed load time in seconds")
      .labelNames("type").register();

  public static void incrementFeedErrorCount(String type) {
    feedErrorCount.labels(type).inc();
  }

  /**
   * 700 ms becomes 0.7 and lands in the 1 bucket.
   */
  public static void logFeedResponseTime(String type, long responseTimeInMs) {
    feedResponseTimes.labels(type).observe(((double) responseTimeInMs) / 1000);
  }

  public static Optional<String> getQueryType(String message) {
    if (message == null) {
      return Optional.empty();
    }
    // No URL decoding is done, so keys and values are compared as raw text.
    String[] pairs = message.split("&");
    for (String pair : pairs) {
      String[] parameters = pair.split("=");
      // Pairs such as "m", "m=" or "m=a=b" split to a length other than 2 and are skipped, so the
      // search goes on; the first valid m pair decides the result. For example, "a=1&m=menu-news"
      // returns "news" and "m=home" returns empty.
      if("m".equals(parameters[0]) && parameters.length == 2) {
        // A value without the menu- prefix has no query type.
        return parameters[1].startsWith("menu-")
            ? Optional.of(parameters[1].substring("menu-".length())) : Optional.empty();
      }
    }
    return Optional.empty();
  }
}
