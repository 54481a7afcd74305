/*
 * Stand-in for the authorizer framework's test RbacTestUtils, which no registry here serves.
 * Written from this project's callers.
 */
package io.confluent.security.test.utils;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AccessRuleProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;

public class RbacTestUtils {
  private static final List<String> OPERATIONS = Arrays.asList("Describe", "Read", "Write",
      "Create", "Delete", "Alter", "DescribeConfigs", "AlterConfigs", "ClusterAction");

  /**
   * Fails unless the provider allows exactly the expected operations on the resource at the scope.
   */
  public static void verifyPermissions(AccessRuleProvider provider, KafkaPrincipal principal,
                                       Set<KafkaPrincipal> groups, Scope scope,
                                       ResourcePattern resource, String... expectedOps) {
    List<String> expected = Arrays.asList(expectedOps);
    for (String operation : OPERATIONS) {
      AuthorizeResult result = provider.findRule(principal, groups,
          new Action(scope, resource, new Operation(operation)));
      Assert.assertEquals(result == AuthorizeResult.ALLOWED, expected.contains(operation),
          principal + " " + operation + " " + resource + " at " + scope);
    }
  }
}
