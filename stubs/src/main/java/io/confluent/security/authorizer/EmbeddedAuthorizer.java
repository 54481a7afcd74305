/*
 * Stand-in for the broker-side authorizer framework's EmbeddedAuthorizer, which the broker that
 * loads this library provides. Written from this project's callers: it loads the configured access
 * rule providers and allows an action when one of them does.
 */
package io.confluent.security.authorizer;

import io.confluent.security.authorizer.provider.AccessRuleProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

public class EmbeddedAuthorizer implements AutoCloseable {
  public static final String ACCESS_RULE_PROVIDERS_PROP = "confluent.authorizer.access.rule.providers";

  private final List<AccessRuleProvider> providers = new ArrayList<>();

  /**
   * Loads the providers named, comma separated, in {@link #ACCESS_RULE_PROVIDERS_PROP}.
   */
  public void configure(Map<String, ?> configs) {
    Set<String> names = new TreeSet<>(Arrays.asList(
        String.valueOf(configs.get(ACCESS_RULE_PROVIDERS_PROP)).split("\\s*,\\s*")));
    for (AccessRuleProvider provider : ServiceLoader.load(AccessRuleProvider.class)) {
      if (names.remove(provider.providerName())) {
        providers.add(provider);
      }
    }
    if (!names.isEmpty()) {
      throw new IllegalArgumentException("No access rule provider named " + names);
    }
  }

  /**
   * The stand-in needs nothing from the broker.
   */
  public void configureServerInfo(ConfluentAuthorizerServerInfo serverInfo) {
  }

  /**
   * Runs the initialization callback; the providers are ready once configured.
   */
  public CompletableFuture<Void> start(ConfluentAuthorizerServerInfo serverInfo,
                                       Map<String, ?> interBrokerListenerConfigs,
                                       Runnable initializationCallback) {
    initializationCallback.run();
    return CompletableFuture.completedFuture(null);
  }

  /**
   * One result per action: ALLOWED when a provider allows it.
   */
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions) {
    return actions.stream().map(action -> providers.stream().anyMatch(provider ->
            provider.findRule(principal, Collections.emptySet(), action) == AuthorizeResult.ALLOWED)
            ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }

  @Override
  public void close() {
    providers.clear();
  }
}
