/*
 * Exercises the database-backed role-binding cache against a Postgres test bed that is set up once
 * for the class and reached through a fresh ORM service in each test method. Each test builds a
 * DbAuthStoreConfig from the test bed's config map plus cache size and TTL keys. It then creates a
 * DbAuthCache and a DbAuthWriter that share one Metrics instance, stores the cache in
 * TestDbAccessRuleProvider.dbAuthCache, and starts an EmbeddedAuthorizer configured with the
 * "DB_TEST" rule provider. Role bindings are written through the writer, read back through the
 * cache's rbacRoleBindings queries and checked through authorize calls. The asserts expect the
 * direct queries to see each write at once, while authorize results may stay stale until the cache
 * TTL has passed.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.apache.kafka.test.TestUtils;
import com.google.common.collect.ImmutableSet;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

public class DbAuthCacheExpirationTest {

  /**
   * Rebuilt before every test method in setup and closed in tearDown, so no test reuses another
   * test's ORM connection.
   */
  protected RbacOrmService ormService;

  /**
   * Filled from the test bed in setup; each test then adds its cache keys before building
   * DbAuthStoreConfig, so those keys must be put before the config object is constructed.
   */
  Map<String, String> configMap;

  private static final PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();

  /**
   * Resource type, literal resource and operation that together make up every Action checked in
   * this class: altering the single "security-metadata" resource at some scope.
   */
  ResourceType SECURITY_METADATA_TYPE = new ResourceType("SecurityMetadata");
  ResourcePattern SECURITY_METADATA =
      new ResourcePattern(SECURITY_METADATA_TYPE, "security-metadata", PatternType.LITERAL);
  Operation ALTER = new Operation("Alter");

  /**
   * Runs once before any test method, so the database is ready before setup builds the first ORM
   * service against its URL and credentials.
   */
  @BeforeClass
  public static void startContainer() {
    postgresDbTestBed.setupDb();
  }

  @AfterClass
  public static void stopContainer() {
    postgresDbTestBed.teardownDb();
  }

  /**
   * Runs before each test method, so each test gets its own ORM service and a config map taken
   * from the test bed.
   */
  @BeforeMethod
  public void setup(Method method) throws SQLException, MalformedObjectNameException {
    configMap = postgresDbTestBed.getConfigMap();


    // Loads the default RBAC policy and connects with the test bed's URL, user and password; the
    // cache and writer built in each test all go through this one service.
    ormService = new RbacOrmDbService(RbacRoles.loadDefaultPolicy(true),
        postgresDbTestBed.getDbUrl(),
        postgresDbTestBed.getDbUser(),
        postgresDbTestBed.getDbPass(),
        true,
        10
    );
  }

  /**
   * Closes the per-method ORM service after each test, including tests that fail part-way.
   */
  @AfterMethod
  public void tearDown() throws Exception {
    ormService.close();
  }

  /**
   * With max size 0 nothing is cached, so authorize results follow each write immediately and the
   * helper skips its sleeps.
   */
  @Test
  public void testDBAuthCacheWithCacheDisabled() throws Exception {
    verifyDBAuthCache(false);
  }

  /**
   * With a 100 ms TTL the helper sleeps 100 ms before each round of authorize checks, so stale
   * cached decisions have expired first.
   */
  @Test
  public void testDBAuthCacheWithCacheEnabled() throws Exception {
    verifyDBAuthCache(true);
  }

  /**
   * Walks one principal through a series of grants and one revocation, checking after each step
   * the identity query, the scope query, the combined identity-and-scope query, and then
   * authorize. With caching on, authorize is checked only after a TTL-long sleep. A second
   * principal, alice, stays at zero bindings until the last step, which proves that bob's writes
   * never leak into her results.
   */
  public void verifyDBAuthCache(boolean enableCache) throws Exception {

    // The random suffix keeps this run's principals and scopes apart from rows left in the shared
    // database by other tests, so the exact counts asserted below hold.
    UUID randUuid = UUID.randomUUID();
    KafkaPrincipal alice = new KafkaPrincipal("User", "alice" + randUuid);
    KafkaPrincipal bob = new KafkaPrincipal("User", "bob" + randUuid);
    // Builds a tree under one organization: dev and stg environments below it, and one cloud
    // cluster below each environment; the asserts check how a binding at one node covers the
    // others.
    Scope acmeOrg = new Scope.Builder().addPath("organization=acme" + randUuid).build();
    Scope acmeDev = new Scope.Builder().addPath("organization=acme" + randUuid).addPath("environment=dev").build();
    Scope acmeStg = new Scope.Builder().addPath("organization=acme" + randUuid).addPath("environment=stg").build();
    Scope acmeStgLkc1 = new Scope.Builder().addPath("organization=acme" + randUuid).addPath("environment=stg").addPath("cloud-cluster=1").build();
    Scope acmeDevLkc2 = new Scope.Builder().addPath("organization=acme" + randUuid).addPath("environment=dev").addPath("cloud-cluster=2").build();

    // One ALTER action on the security-metadata resource for each scope, so that every authorize
    // call below differs only in scope and principal.
    Action doRoleBindingOrg = new Action(acmeOrg, SECURITY_METADATA, ALTER);
    Action doRoleBindingEnvDev = new Action(acmeDev, SECURITY_METADATA, ALTER);
    Action doRoleBindingEnvDevLkc2 = new Action(acmeDevLkc2, SECURITY_METADATA, ALTER);
    Action doRoleBindingEnvStg = new Action(acmeStg, SECURITY_METADATA, ALTER);
    Action doRoleBindingEnvStgLkc1 = new Action(acmeStgLkc1, SECURITY_METADATA, ALTER);

    // Declared outside the try so the finally block can close it; it stays null if anything fails
    // before the writer is built, and the null check then skips the close.
    DbAuthWriter dbAuthWriter = null;
    try {
      // The authorizer is closed when this inner block ends, before the outer finally closes the
      // writer.
      try (EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()) {
        configureAuthorizer(dbAuthorizer, "DB_TEST");

        // Max size 5 with a 100 ms TTL turns caching on. Max size 0 turns it off, which the metric
        // test confirms by expecting a cache size of 0 and no hits.
        if (enableCache) {
          configMap.put("confluent.metadata.server.db.auth.cache.max.size", "5");
          configMap.put("confluent.metadata.server.db.auth.cache.ttl.ms", "100");
        } else {
          configMap.put("confluent.metadata.server.db.auth.cache.max.size", "0");
        }
        // The config is read from the map at this point, so the cache keys above must already be
        // in place.
        DbAuthStoreConfig dbAuthStoreConfig =  new DbAuthStoreConfig(configMap);

        Metrics metrics = new Metrics();
        // The cache and the writer are given the same ORM service and the same Metrics, so writes
        // land in the database the cache reads and both report to one registry.
        DbAuthCache dbAuthCache = new DbAuthCache(Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService, metrics);

        dbAuthWriter = new DbAuthWriter(
            Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService, metrics);
        // The authorize calls below are expected to see role bindings through the cache stored in
        // this static field, so it must be set before the first authorize call.
        TestDbAccessRuleProvider.dbAuthCache = dbAuthCache;

        // Starts from zero bindings for alice; the UUID suffix on her name is what makes this
        // assert hold against the shared database.
        Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty());

        // Bob has no role bindings yet, so every action is denied
        Assert.assertTrue(dbAuthCache.rbacRoleBindings(bob).isEmpty());

        // 1 Negative action; Bob; organization=acme
        // 2 Negative action; Bob; environment=stg
        // 3 Negative action; Bob; environment=stg, cloud-cluster=1
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingOrg)
            ).get(0),
            AuthorizeResult.DENIED);
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)
            ).get(0),
            AuthorizeResult.DENIED);
        // Denied at the child cluster scope as well, since no binding exists anywhere in the tree
        // yet.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStgLkc1)).get(0),
            AuthorizeResult.DENIED);

        // Blocks for up to 1000 ms on the write; a slower write throws a TimeoutException and
        // fails the test instead of letting later asserts run too early.
        dbAuthWriter.addClusterRoleBinding(
            Optional.of(bob),
            bob,
            "EnvironmentAdmin",
            acmeStg,
            null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // Bob get EnvironmentAdmin/stg. Check identity cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 1);
        // Alice keeps zero bindings, showing that the identity query filters by principal.
        Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");

        // Check scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
        // Only bindings at exactly the given scope are counted: bob's stg binding does not appear
        // under its dev sibling or its acme parent.
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 0);
        // The organization scope counts 0 even though its child stg has a binding, so scope
        // queries do not roll up from child scopes.
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);

        // Check Principal and scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);

        // Sleep here if needed to ensure the cache is expired, if caching is enabled.
        if (enableCache) {
          // Sleeps one full TTL so any decision cached by the earlier DENIED checks has expired
          // before the ALLOWED check below.
          Thread.sleep(100);
        }

        // 1 Positive action; Bob; environment=stg
        // 2 Negative action; Bob; organization=acme
        // 3 Negative action; Bob; environment=dev
        // 4 Positive action; Bob; environment=stg, cloud-cluster=1
        // 5 Negative action; Bob; environment=dev, cloud-cluster=2
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);
        // A binding at an environment does not grant the action at the parent organization.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingOrg)).get(0),
            AuthorizeResult.DENIED);
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvDev)).get(0),
            AuthorizeResult.DENIED);
        // A binding at stg covers its child cluster scope stg/cloud-cluster=1.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStgLkc1)).get(0),
            AuthorizeResult.ALLOWED);
        // The dev cluster lies outside bob's stg subtree, so the action stays denied there.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvDevLkc2)).get(0),
            AuthorizeResult.DENIED);

        // Still denied before EnvironmentAdmin/dev is added
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingOrg)).get(0),
            AuthorizeResult.DENIED);
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvDev)).get(0),
            AuthorizeResult.DENIED);
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvDevLkc2)).get(0),
            AuthorizeResult.DENIED);

        // Second binding at dev; afterwards bob holds two bindings in different environments.
        dbAuthWriter.addClusterRoleBinding(
            Optional.of(bob),
            bob,
            "EnvironmentAdmin",
            acmeDev,
            null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // Bob get EnvironmentAdmin/Dev. Check identity cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 2);
        Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");

        // Check scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
        // Dev now counts 1 and stg still 1, while the organization remains 0 because neither
        // binding sits at that exact scope.
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);

        // Sleep here if needed to ensure the cache is expired, if caching is enabled.
        if (enableCache) {
          // Sleeps before the combined query as well as before authorize, so the denials cached
          // for dev in the previous round have expired.
          Thread.sleep(100);
        }

        // Check Principal and scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);

        // 1 Positive action; Bob; environment=dev
        // 2 Negative action; Bob; organization=acme
        // 3 Positive action; Bob; environment=dev, cloud-cluster=2
        // 4 Positive action; Bob; environment=stg, cloud-cluster=1
        // 5 Negative action; Bob; organization=acme
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvDev)).get(0),
            AuthorizeResult.ALLOWED);

        // Holding both environment bindings still grants nothing at the organization above them.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingOrg)).get(0),
            AuthorizeResult.DENIED);
        // The new dev binding now reaches its child cluster, which was denied in the previous
        // round.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvDevLkc2)).get(0),
            AuthorizeResult.ALLOWED);
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStgLkc1)).get(0),
            AuthorizeResult.ALLOWED);
        // Repeats the organization check after the cluster checks; the answer is unchanged.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingOrg)).get(0),
            AuthorizeResult.DENIED);

        // Add OrganizationAdmin for below checks
        dbAuthWriter.addClusterRoleBinding(
            Optional.of(bob),
            bob,
            "OrganizationAdmin",
            acmeOrg,
            null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // Bob get OrganizationAdmin/acmeOrg. Check identity cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 3);
        Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");

        // Check scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
        // The organization now counts 1. Example for the combined query below: bindings at stg and
        // org match the set {stg, org}, while dev does not, giving 2.
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 1);

        // Check Principal and scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 2);

        // Sleep here if needed to ensure the cache is expired, if caching is enabled.
        if (enableCache) {
          // Expires the DENIED result cached for the organization action, so the ALLOWED check
          // below reflects the new OrganizationAdmin binding.
          Thread.sleep(100);
        }

        // 1 Positive action; Bob; environment=stg
        // 2 Positive action; Bob; organization=acme
        // 3 Positive action; Bob; environment=dev
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);
        // OrganizationAdmin at the organization scope grants the action there.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingOrg)).get(0),
            AuthorizeResult.ALLOWED);
        // Dev is allowed here too, and it was already covered by bob's dev binding.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvDev)).get(0),
            AuthorizeResult.ALLOWED);

        // Remove OrganizationAdmin/acmeOrg role
        dbAuthWriter.removeRoleBinding(
            Optional.of(bob),
            bob,
            "OrganizationAdmin",
            acmeOrg,
            null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // Bob lost OrganizationAdmin/acmeOrg. Check identity cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 2);
        Assert.assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");

        // Check scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
        // After the removal the organization counts 0 again, and the combined query falls back
        // from 2 to 1 (only stg matches).
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);

        // Check Principal and scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);

        // Sleep here if needed to ensure the cache is expired, if caching is enabled.
        if (enableCache) {
          // Expires the ALLOWED result cached for the organization action, so the check below sees
          // the removal.
          Thread.sleep(100);
        }

        // Check authorizations
        // 1 Positive action; Bob; environment=stg
        // 2 Negative action; Bob; organization=acme
        // 3 Positive action; Bob; environment=dev
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);
        // Denied again after the OrganizationAdmin removal.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingOrg)).get(0),
            AuthorizeResult.DENIED);
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvDev)).get(0),
            AuthorizeResult.ALLOWED);

        // Check all authorizations for alice
        Assert.assertEquals(
            dbAuthorizer.authorize(
                alice,
                "",
                Collections.singletonList(doRoleBindingOrg)).get(0),
            AuthorizeResult.DENIED);
        // Alice holds no binding at any scope yet, so each of her checks is denied.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                alice,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.DENIED);
        Assert.assertEquals(
            dbAuthorizer.authorize(
                alice,
                "",
                Collections.singletonList(doRoleBindingEnvDev)).get(0),
            AuthorizeResult.DENIED);

        // Add OrganizationAdmin for alice check
        dbAuthWriter.addClusterRoleBinding(
            Optional.of(bob),
            alice,
            "OrganizationAdmin",
            acmeOrg,
            null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // Check bob role bindings.  Should still be 2 role bindings
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 2);

        // Check alice role bindings. Should be 1 role bindings
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(alice).size(), 1);

        // Check scope cache
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
        // Alice's new organization binding is the only row at that exact scope, so the
        // organization counts 1 again while both environments stay at 1.
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 1);

        // Check Principal and scope cache (still 1 role binding)
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);

        // Sleep here if needed to ensure the cache is expired, if caching is enabled.
        if (enableCache) {
          // Expires alice's DENIED results cached just above, so the ALLOWED checks below reflect
          // her new binding.
          Thread.sleep(100);
        }

        // Check all authorizations for alice
        Assert.assertEquals(
            dbAuthorizer.authorize(
                alice,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);
        // Alice is now allowed at the organization and at both environments below it (see the
        // checks on either side), so her one organization binding covers its child scopes.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                alice,
                "",
                Collections.singletonList(doRoleBindingOrg)).get(0),
            AuthorizeResult.ALLOWED);
        Assert.assertEquals(
            dbAuthorizer.authorize(
                alice,
                "",
                Collections.singletonList(doRoleBindingEnvDev)).get(0),
            AuthorizeResult.ALLOWED);
      }
    } finally {
      // Runs after the authorizer has been closed and whether or not an assert failed.
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * Shows a revocation reaching authorize only after the TTL: the cached ALLOWED decision outlives
   * the removal by up to 2000 ms.
   */
  @Test
  public void testDBAuthCacheEvictions() throws Exception {

    DbAuthWriter dbAuthWriter = null;
    try {
      try (EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()) {
        configureAuthorizer(dbAuthorizer, "DB_TEST");

        // A 2000 ms TTL is longer than the 1000 ms allowed for the removal write, so the cached
        // decision cannot have expired by the time the removal completes.
        configMap.put("confluent.metadata.server.db.auth.cache.max.size", "5");
        configMap.put("confluent.metadata.server.db.auth.cache.ttl.ms", "2000");
        DbAuthStoreConfig dbAuthStoreConfig =  new DbAuthStoreConfig(configMap);

        Metrics metrics = new Metrics();
        DbAuthCache dbAuthCache = new DbAuthCache(Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService, metrics);

        dbAuthWriter = new DbAuthWriter(
            Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService, metrics);
        TestDbAccessRuleProvider.dbAuthCache = dbAuthCache;

        UUID randUuid = UUID.randomUUID();
        KafkaPrincipal bob = new KafkaPrincipal("User", "bob" + randUuid);
        Scope acmeStg = new Scope.Builder().addPath("organization=acme" + randUuid).addPath("environment=stg").build();
        Action doRoleBindingEnvStg = new Action(acmeStg, SECURITY_METADATA, ALTER);

        // Bob starts with no bindings; the UUID suffix keeps this true against the shared
        // database.
        Assert.assertTrue(dbAuthCache.rbacRoleBindings(bob).isEmpty());

        dbAuthWriter.addClusterRoleBinding(
            Optional.of(bob),
            bob,
            "EnvironmentAdmin",
            acmeStg,
            null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // Bob get EnvironmentAdmin/stg.
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 1);
        // This first authorize after the grant is what places an ALLOWED decision in the cache.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);

        // Three-argument removal form, taking only the principal, role name and scope.
        dbAuthWriter.removeRoleBinding(
            bob,
            "EnvironmentAdmin",
            acmeStg).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // The direct identity query sees the removal at once, unlike the authorize result below.
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 0);

        // Still ALLOWED because the earlier result is cached for up to the 2000 ms TTL, longer than
        // the 1 s the removal may take.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);

        // Sleeps for the full TTL after the last authorize, so the ALLOWED decision cached before
        // the removal is more than 2000 ms old when checked again.
        Thread.sleep(2000);

        // Denied now that the cached decision has expired and the binding is gone from the
        // database.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.DENIED);
      }
    } finally {
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * Mirror of the eviction test for a grant: a cached DENIED decision hides a new binding until
   * the 2000 ms TTL passes.
   */
  @Test
  public void testDBAuthCacheAdditions() throws Exception {
    DbAuthWriter dbAuthWriter = null;
    try {
      try (EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()) {
        configureAuthorizer(dbAuthorizer, "DB_TEST");

        configMap.put("confluent.metadata.server.db.auth.cache.max.size", "5");
        configMap.put("confluent.metadata.server.db.auth.cache.ttl.ms", "2000");
        DbAuthStoreConfig dbAuthStoreConfig =  new DbAuthStoreConfig(configMap);

        Metrics metrics = new Metrics();
        DbAuthCache dbAuthCache = new DbAuthCache(Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService, metrics);

        dbAuthWriter = new DbAuthWriter(
            Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService, metrics);
        TestDbAccessRuleProvider.dbAuthCache = dbAuthCache;

        UUID randUuid = UUID.randomUUID();
        KafkaPrincipal bob = new KafkaPrincipal("User", "bob" + randUuid);
        Scope acmeStg = new Scope.Builder().addPath("organization=acme" + randUuid).addPath("environment=stg").build();
        Action doRoleBindingEnvStg = new Action(acmeStg, SECURITY_METADATA, ALTER);

        // Check role binding does not exist
        Assert.assertTrue(dbAuthCache.rbacRoleBindings(bob).isEmpty());
        // This denial is stored in the cache and is what keeps the next check denied.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.DENIED);

        dbAuthWriter.addClusterRoleBinding(
            Optional.of(bob),
            bob,
            "EnvironmentAdmin",
            acmeStg,
            null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // 2. addClusterRoleBinding -> Cache is NOT invalidated
        Assert.assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 1);
        // Still denied although the identity query above already returns 1 binding, because the
        // earlier denial is still within its TTL.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.DENIED);

        // Timeout for cache expiry
        Thread.sleep(2000);

        // 3. Timer timeout -> Cache is invalidated.
        Assert.assertEquals(
            dbAuthorizer.authorize(
                bob,
                "",
                Collections.singletonList(doRoleBindingEnvStg)).get(0),
        AuthorizeResult.ALLOWED);
      }
    } finally {
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * Checks the findrule-rate and cache counters with caching turned off, so every authorize call
   * is expected to count as a miss.
   */
  @Test
  public void testFindRuleInvocationMetric() throws Exception {
    DbAuthWriter dbAuthWriter = null;
    try {
      try (EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()) {
        configureAuthorizer(dbAuthorizer, "DB_TEST");

        // Only max size is set, which disables caching regardless of any TTL value.
        configMap.put("confluent.metadata.server.db.auth.cache.max.size", "0");
        DbAuthStoreConfig dbAuthStoreConfig =  new DbAuthStoreConfig(configMap);

        // A 1-second sample window makes the rate fall back to 0 once calls stop for about two
        // windows, which verifyMetricValue relies on.
        Metrics metrics = new Metrics(new MetricConfig().timeWindow(1, TimeUnit.SECONDS));

        // Disabled caching
        dbAuthWriter = new DbAuthWriter(
            Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService,
            metrics);
        // Here the cache is held only by the static field, yet the asserts below read its counters
        // through the same Metrics instance.
        TestDbAccessRuleProvider.dbAuthCache = new DbAuthCache(Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService, metrics);

        UUID randUuid = UUID.randomUUID();
        KafkaPrincipal bob = new KafkaPrincipal("User", "bob" + randUuid);
        Scope acmeStg = new Scope.Builder().addPath("organization=acme" + randUuid)
            .addPath("environment=stg")
            .build();
        Action doRoleBindingEnvStg = new Action(acmeStg, SECURITY_METADATA, ALTER);

        // Ten identical calls: with caching off none can hit, so misses reach 10 while hits and
        // size stay 0.
        for (int i = 0; i < 10; i++) {
          // Scenario 1: Repeated authorize calls
          Assert.assertEquals(
              dbAuthorizer.authorize(bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
              AuthorizeResult.DENIED);
        }

        // Verify findRule metric. Since the metric has a window, the metric will be set to 0 after
        // 1 second. Verify both for no caching scenario
        verifyMetricValue(metrics, "findrule-rate");
        // Ensure cache miss metric increased, and no cache hit
        verifyCacheMetric(metrics, 0, 0, 10);

        // With caching off, this grant is visible to the very next authorize call, with no sleep
        // needed.
        dbAuthWriter.addClusterRoleBinding(
            Optional.of(bob),
            bob,
            "EnvironmentAdmin",
            acmeStg,
            null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);

        // Allowed from the first call, unlike the cached tests. Ten more misses take the total
        // from 10 to 20 in the check below.
        for (int i = 0; i < 10; i++) {
          // Scenario 2: Repeated authorize calls after the role binding is added
          Assert.assertEquals(
              dbAuthorizer.authorize(bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
              AuthorizeResult.ALLOWED);
        }

        // Verify findRule metric again
        verifyMetricValue(metrics, "findrule-rate");
        // Ensure cache miss metric increased
        verifyCacheMetric(metrics, 0, 0, 20);
      }
    } finally {
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * Traces cache-size, hit-count and miss-count through fill, hit, expire and refill phases with
   * 100 distinct principals, a max size of 200 and a 5000 ms TTL.
   */
  @Test
  public void testCacheMetrics() throws Exception {
    DbAuthWriter dbAuthWriter = null;
    try {
      try (EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()) {
        configureAuthorizer(dbAuthorizer, "DB_TEST");

        // A max size of 200 fits all 100 principals, so no entry is pushed out by size and
        // cache-size can read exactly 100.
        configMap.put("confluent.metadata.server.db.auth.cache.max.size", "200");
        configMap.put("confluent.metadata.server.db.auth.cache.ttl.ms", "5000");
        DbAuthStoreConfig dbAuthStoreConfig =  new DbAuthStoreConfig(configMap);

        UUID randUuid = UUID.randomUUID();
        KafkaPrincipal bob = new KafkaPrincipal("User", "bob" + randUuid);
        Scope acmeStg = new Scope.Builder().addPath("organization=acme" + randUuid).addPath("environment=stg").build();
        Action doRoleBindingEnvStg = new Action(acmeStg, SECURITY_METADATA, ALTER);

        // Same 1-second sample window as the find-rule test, for the same reset check in
        // verifyMetricValue.
        Metrics metrics = new Metrics(new MetricConfig().timeWindow(1, TimeUnit.SECONDS));
        dbAuthWriter = new DbAuthWriter(
            Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService,
            metrics);
        // All counters must be 0 before the first authorize call, since this Metrics instance is
        // new.
        TestDbAccessRuleProvider.dbAuthCache = new DbAuthCache(Scope.ROOT_SCOPE,
            dbAuthStoreConfig,
            ormService, metrics);

        // verify no change in cache metrics
        verifyCacheMetric(metrics, 0, 0, 0);

        // Each call uses a new principal name, so each call misses and adds one entry: afterwards
        // size 100, hits 0, misses 100.
        for (int i = 0; i < 100; i++) {
          // Scenario : Send multiple authorize calls for different principals, and verify metrics
          KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
          Assert.assertEquals(
              dbAuthorizer.authorize(principal, "", Collections.singletonList(doRoleBindingEnvStg))
                  .get(0),
              AuthorizeResult.DENIED);
        }

        // Verify findRule metric. Since the metric has a window, the metric will be set to 0 after
        // 1 second.
        verifyMetricValue(metrics, "findrule-rate");
        // Ensure cache miss metric increased, and no cache hit
        verifyCacheMetric(metrics, 100, 0, 100);

        // The same 100 principals again, about 2 seconds after the first pass (the pause inside
        // verifyMetricValue), which is under the 5000 ms TTL, so each call hits: hits rise to 100
        // and misses stay at 100.
        for (int i = 0; i < 100; i++) {
          KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
          // Scenario : Send multiple authorize calls for the same principal again
          Assert.assertEquals(
              dbAuthorizer.authorize(principal, "", Collections.singletonList(doRoleBindingEnvStg))
                  .get(0),
              AuthorizeResult.DENIED);
        }

        // Verify findRule metric
        verifyMetricValue(metrics, "findrule-rate");
        // Cache hits should increase, misses unchanged
        verifyCacheMetric(metrics, 100, 100, 100);

        // Grants each principal a binding. The cached DENIED entries stay in place, so the grants
        // become visible only after they expire.
        for (int i = 0; i < 100; i++) {
          KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);

          dbAuthWriter.addClusterRoleBinding(
              Optional.of(principal),
              principal,
              "EnvironmentAdmin",
              acmeStg,
              null).toCompletableFuture().get(1000, TimeUnit.MILLISECONDS);
        }

        // Sleep longer than the ttl to ensure the cache is expired
        Thread.sleep(6000);

        // Verify cache entries are evicted
        for (int i = 0; i < 100; i++) {
          // After the 6000 ms sleep every entry is past the 5000 ms TTL, so each call misses and
          // reloads: misses go from 100 to 200, hits stay at 100, and size stays at 100 because
          // each principal's entry is replaced rather than added.
          KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
          // Scenario : Send multiple authorize calls for the same principal again
          Assert.assertEquals(
              dbAuthorizer.authorize(principal, "", Collections.singletonList(doRoleBindingEnvStg))
                  .get(0),
              AuthorizeResult.ALLOWED);
        }

        // Verify findRule metric
        verifyMetricValue(metrics, "findrule-rate");
        // Since the cache is expired, there should be no change in hit, and an increase in miss metrics
        verifyCacheMetric(metrics, 100, 100, 200);

        // About 2 seconds after the refill, well within the TTL, so all 100 calls hit: hits reach
        // 200 and misses stay at 200.
        for (int i = 0; i < 100; i++) {
          KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
          // Scenario : Send multiple authorize calls for the same principal again
          Assert.assertEquals(
              dbAuthorizer.authorize(principal, "", Collections.singletonList(doRoleBindingEnvStg))
                  .get(0),
              AuthorizeResult.ALLOWED);
        }

        // Verify findRule metric
        verifyMetricValue(metrics, "findrule-rate");
        // Cache hits should increase, misses unchanged
        verifyCacheMetric(metrics, 100, 200, 200);
      }
    } finally {
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * Asserts that the named metric is above 0 right after the calls, then waits 2000 ms with no
   * calls and expects exactly 0.0. This only works for a windowed rate such as findrule-rate with
   * the 1-second window, and the 2-second pause also counts toward any cache TTL running in the
   * caller.
   */
  private void verifyMetricValue(Metrics metrics, String attribute) throws InterruptedException {
    // Verify metric has a counted value
    Assert.assertTrue(TestUtils.getMetricValue(metrics, attribute) > 0);

    // Wait for 2 seconds for metrics to reset
    Thread.sleep(2000);

    // Verify metric has been reset
    Assert.assertEquals(TestUtils.getMetricValue(metrics, attribute), 0.0);
  }

  /**
   * Compares the three cache counters with exact values; since they are cumulative across the
   * test, each expected value includes every earlier phase.
   */
  private void verifyCacheMetric(Metrics metrics, double cacheSize, double hitCount,
      double missCount) {

    Assert.assertEquals(TestUtils.getMetricValue(metrics, "cache-size"), cacheSize);
    Assert.assertEquals(TestUtils.getMetricValue(metrics, "hit-count"), hitCount);
    Assert.assertEquals(TestUtils.getMetricValue(metrics, "miss-count"), missCount);
  }

  /**
   * Configures the authorizer with the given rule-provider name, gives it the server info, then
   * starts it.
   */
  private void configureAuthorizer(EmbeddedAuthorizer authorizer, String accessRuleProvider) {
    Map<String, Object> props = new HashMap<>();
    props.put("confluent.authorizer.access.rule.providers", accessRuleProvider);
    authorizer.configure(props);
    authorizer.configureServerInfo(serverInfo());
    // join() blocks until startup has finished, so the authorize calls made after this method
    // returns run against a started authorizer.
    authorizer.start(serverInfo(), Collections.emptyMap(), () -> { }).join();
  }

  private ConfluentAuthorizerServerInfo serverInfo() {
    Endpoint endpoint = new Endpoint("PLAINTEXT", SecurityProtocol.PLAINTEXT, "127.0.0.1", 9092);
    return new ConfluentAuthorizerServerInfo() {
      public ClusterResource clusterResource() {
        return new ClusterResource("clusterId");
      }

      public int brokerId() {
        return 0;
      }

      public Collection<Endpoint> endpoints() {
        return Collections.singleton(endpoint);
      }

      public Endpoint interBrokerEndpoint() {
        return endpoint;
      }

      public Collection<String> earlyStartListeners() {
        return Collections.emptyList();
      }

      // Returns a new Metrics on every call, separate from the instances the tests pass to
      // DbAuthCache and DbAuthWriter, whose counters are the ones the metric asserts read.
      public Metrics metrics() {
        return new Metrics();
      }
    };
  }
}
