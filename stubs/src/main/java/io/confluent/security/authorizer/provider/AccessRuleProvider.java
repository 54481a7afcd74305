/*
 * Stand-in for the broker-side authorizer framework's access rule provider interface, which the
 * broker that loads this library provides. Written from this project's callers.
 */
package io.confluent.security.authorizer.provider;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides actions for the authorizer; found through java.util.ServiceLoader by its name.
 */
public interface AccessRuleProvider {

  String providerName();

  AuthorizeResult findRule(KafkaPrincipal sessionPrincipal, Set<KafkaPrincipal> groupPrincipals,
                           Action action);
}
