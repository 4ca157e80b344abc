// Stand-in for the authorizer host, which no registry serves: it loads the configured access rule
// providers and asks them for each action.
package io.confluent.security.authorizer;

import io.confluent.security.authorizer.provider.AccessRuleProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

public class EmbeddedAuthorizer implements AutoCloseable {

  public static final String ACCESS_RULE_PROVIDERS_PROP =
      "confluent.authorizer.access.rule.providers";

  private final List<AccessRuleProvider> providers = new ArrayList<>();

  /** Loads and configures each provider named, comma separated, in ACCESS_RULE_PROVIDERS_PROP. */
  public void configure(Map<String, ?> configs) {
    Map<String, AccessRuleProvider> available = ServiceLoader.load(AccessRuleProvider.class)
        .stream()
        .map(ServiceLoader.Provider::get)
        .collect(Collectors.toMap(AccessRuleProvider::providerName, p -> p));
    for (String name : String.valueOf(configs.get(ACCESS_RULE_PROVIDERS_PROP)).split(",")) {
      AccessRuleProvider provider = available.get(name.trim());
      if (provider == null) {
        throw new ConfigException(ACCESS_RULE_PROVIDERS_PROP, name,
            "No access rule provider has this name");
      }
      provider.configure(configs);
      providers.add(provider);
    }
  }

  public void configureServerInfo(ConfluentAuthorizerServerInfo serverInfo) {
  }

  /** Runs initializationCallback and returns a future that is already complete. */
  public CompletableFuture<Void> start(ConfluentAuthorizerServerInfo serverInfo,
                                       Map<String, ?> interBrokerListenerConfigs,
                                       Runnable initializationCallback) {
    initializationCallback.run();
    return CompletableFuture.completedFuture(null);
  }

  /** One result per action: ALLOWED when any provider allows it. */
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions) {
    return actions.stream()
        .map(action -> providers.stream()
            .anyMatch(p -> p.findRule(principal, host, action) == AuthorizeResult.ALLOWED)
            ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED)
        .collect(Collectors.toList());
  }

  @Override
  public void close() {
    providers.forEach(AccessRuleProvider::close);
  }
}
