/*
 * Reads tracing settings under the conf.tracing prefix: batch processor limits, per-context debug
 * flags, a watch list and the collector address. The watch list becomes a set of rule UUIDs and
 * lowercased function names, looked up in a script context's repositories. The collector getter
 * adds a default port and probes the host with a socket connect, so each call costs a network
 * attempt.
 */
package com.torneno.tracing;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.core.configuration.PortableTracingConfiguration;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.ExpressionTransformer;
import com.torneno.core.expr.FunctionUrn;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TracingConfiguration extends AbstractConfiguration implements PortableTracingConfiguration {
  static final Logger LOG = LoggerFactory.getLogger(TracingConfiguration.class);

  public static final String TRACING_CONF_PREFIX = "conf.tracing";

  public static final String BATCH_SPAN_PROCESSOR_MAX_QUEUE_SIZE =
      "batch_span_processor.max_queue_size";
  public static final String BATCH_SPAN_PROCESSOR_MAX_EXPORT_BATCH_SIZE =
      "batch_span_processor.max_export_batch_size";
  public static final String BATCH_SPAN_PROCESSOR_EXPORTER_TIMEOUT_IN_MILLIS =
      "batch_span_processor.exporter_timeout.millis";

  public static final String DEBUG_ENABLED = "debug.enabled";
  public static final String WATCH_LIST = "debug.watch";

  public static final String COLLECTOR = "collector";

  private static final int CONNECT_TIMEOUT = 1000; // in milliseconds

  public TracingConfiguration() {
    super(TRACING_CONF_PREFIX, true);
  }

  /**
   * The key is built from the context name, e.g. process reads debug.enabled.process; an absent
   * key gives false.
   */
  public boolean getTracingContextDeubgEnabled(String tracingContext) {
    return getBoolean(DEBUG_ENABLED + "." + tracingContext, false);
  }

  public Set<String> getWatchedTraceSet(AppianScriptContext context) {
    String watchedNamesString = getString(WATCH_LIST, null);
    return WatchListParser.parseWatchList(watchedNamesString, context);
  }

  @Override
  public int getBatchSpanProcessorMaxQueueSize() {
    return getInt(BATCH_SPAN_PROCESSOR_MAX_QUEUE_SIZE, 4096);
  }

  @Override
  public int getBatchSpanProcessorMaxExportBatchSize() {
    // 1024 is the fallback; the SDK builder later lowers this to the queue size when it is larger,
    // e.g. a 4096 queue with an 8192 batch gives 4096.
    return getNonZeroPositiveInt(BATCH_SPAN_PROCESSOR_MAX_EXPORT_BATCH_SIZE, 1024);
  }

  @Override
  public long getBatchSpanProcessorExporterTimeoutInMillis() {
    return getPositiveLong(BATCH_SPAN_PROCESSOR_EXPORTER_TIMEOUT_IN_MILLIS, 20000L);
  }

  static class WatchListParser {
    public static Set<String> parseWatchList(String watchedNamesString, AppianScriptContext context) {
      if (watchedNamesString == null || watchedNamesString.length() == 0) {
        return Collections.EMPTY_SET;
      }

      // The text is converted to stored form, then every # and double quote is removed, e.g.
      // #"a",#"b" becomes a,b before the comma split.
      String storedFormWatchList =
          context
              .getExpressionEnvironment()
              .getSafeExpressionTransformer()
              .toStoredForm(watchedNamesString, null, null, new ExpressionTransformer.Transform[0])
              .replaceAll("#", "")
              .replaceAll("\"", "");

      String[] names = storedFormWatchList.split(",");
      RuleRepository ruleRepository = context.getExpressionEnvironment().getRuleRepository();
      FunctionRepository functionRepository =
          context.getExpressionEnvironment().getFunctionRepository();

      Set<String> uuids = new HashSet<>();
      for (String name : names) {
        // Each name can add up to two entries, a rule UUID and a function name. Comparing sizes
        // shows whether it added anything, so a name whose matches are already in the set is also
        // logged as unmatched.
        int initialSize = uuids.size();

        // Either lookup may give null, which is kept out of the set so that the size check sees
        // only real matches.
        Stream.of(matchRule(ruleRepository, name), matchFunction(functionRepository, name, context))
            .filter(Objects::nonNull)
            .forEach(uuids::add);

        if (initialSize == uuids.size()) {
          LOG.debug("No match was found for " + name);
        }
      }

      return Collections.unmodifiableSet(uuids);
    }

    private static String matchRule(RuleRepository ruleRepository, String name) {
      Rule rule = ruleRepository.getRuleByUuid(name);

      String uuid = null;

      if (rule == null) {
        // Exactly one ! means domain!name, e.g. a!b looks up b in domain a. No ! or more than one
        // treats the whole name as a rule id in Domain.RULE.
        String[] id = name.split("!");

        if (id.length == 2) {
          // The name carries a domain prefix
          Domain domain = Domain.getDomain(id[0]);
          Id ruleId = new Id(domain, id[1]);

          uuid = matchRuleById(ruleRepository, name, ruleId);
        } else {
          // Try to see if this is a User Defined Function
          Id customerRuleId = new Id(Domain.RULE, name);
          uuid = matchRuleById(ruleRepository, name, customerRuleId);
        }

      } else {
        LOG.debug("Rule UUID match was found for " + name);
        uuid = rule.getUuid();
      }

      return uuid;
    }

    private static String matchRuleById(RuleRepository ruleRepository, String name, Id customerRuleId) {
      Rule customerRule = ruleRepository.getRuleById(customerRuleId);
      if (customerRule != null) {
        LOG.debug("Rule name match was found for " + name);
        return customerRule.getUuid();
      }
      return null;
    }

    private static String matchFunction(
        FunctionRepository functionRepository, String name, AppianScriptContext context) {
      Evaluable function = functionRepository.getFunction(name);

      // On a miss by name, any string that parses as a function URN counts as a match, and its
      // canonical name is returned without a repository check.
      if (function == null) {
        FunctionUrn urn = FunctionUrn.parse(name);
        if (urn != null) {
          LOG.debug("FunctionUrn match was found for " + name);
          return urn.getCanonicalId().getName().toLowerCase();
        }

        return null;
      } else {
        LOG.debug("Function name match was found for " + name);
        return function.getMetricsName().toLowerCase();
      }
    }
  }

  @Override
  public String getCollector() throws IOException {
    // An unset collector gives an empty string, which skips the port default. The probe then fails
    // on it, so getCollector throws instead of returning an empty host.
    String host = getString(COLLECTOR, "");
    // default to port 443 (https) if a port is not specified
    if (!"".equals(host) && !Pattern.compile(":[0-9]+").matcher(host).find()) {
      // The port check looks for a colon followed by digits anywhere, e.g. tracer.local becomes
      // tracer.local:443 while tracer.local:14250 is kept.
      host += ":443";
    }
    if (!resolvableHost(host)) {
      throw new IOException("Could not resolve the tracing collector specified in config, \""
          + host + "\"");
    }
    return host;
  }

  private boolean resolvableHost(String host) {
    try {
      int port;
      // The greedy group splits at the last colon followed by digits, e.g. tracer.local:443 gives
      // host tracer.local and port 443. Input without such a colon makes group() throw
      // IllegalStateException, which is caught and reported as unresolvable.
      Matcher patternMatcher = Pattern.compile("(.*):([0-9]+)").matcher(host);
      patternMatcher.find();
      host = patternMatcher.group(1);
      // A port past int range throws NumberFormatException, and one above 65535 makes
      // InetSocketAddress throw; both are IllegalArgumentException and so return false.
      port = Integer.parseInt(patternMatcher.group(2));
      SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      try (Socket socket = socketFactory.createSocket()) {
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        return true;
      }
    } catch (IOException | IllegalArgumentException | IllegalStateException ignored) {
      return false;
    }
  }
}
