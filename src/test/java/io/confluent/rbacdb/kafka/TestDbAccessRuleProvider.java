/*
 * Lets a test plug a DbAuthCache in as the access rule provider DB_TEST; each rule look-up goes to
 * whichever cache the static field holds at that moment.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.provider.AccessRuleProvider;

import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Access rule provider DB_TEST: decides through whichever DbAuthCache a test last set.
 */
public class TestDbAccessRuleProvider implements AccessRuleProvider {
  /**
   * Shared by every instance and test, so it must be set before findRule runs, or the call throws
   * NullPointerException.
   */
  public static DbAuthCache dbAuthCache;

  @Override
  public String providerName() {
    return "DB_TEST";
  }

  @Override
  public AuthorizeResult findRule(KafkaPrincipal sessionPrincipal,
                                  Set<KafkaPrincipal> groupPrincipals, Action action) {
    return dbAuthCache.findRule(sessionPrincipal, groupPrincipals, action);
  }
}
