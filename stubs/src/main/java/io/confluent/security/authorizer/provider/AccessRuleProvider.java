// Stand-in for the authorizer library's access rule provider interface, which no registry serves.
package io.confluent.security.authorizer.provider;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A source of access rules that EmbeddedAuthorizer finds by name through ServiceLoader. */
public interface AccessRuleProvider extends Configurable, AutoCloseable {

  String providerName();

  /** ALLOWED when this provider's rules let principal, from host, perform action. */
  AuthorizeResult findRule(KafkaPrincipal principal, String host, Action action);

  @Override
  void close();
}
