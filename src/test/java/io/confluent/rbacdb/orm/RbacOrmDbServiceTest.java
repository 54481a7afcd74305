/*
 * Exercises the role-binding store against a real database that is set up once for the whole class
 * in startContainer and torn down in stopContainer. A fresh RbacOrmDbService pointed at it is
 * built before every test method, and nothing here clears rows between methods. For that reason
 * most tests give principals and the organization unique names through uniquify. The tests add,
 * remove, soft-delete and undelete bindings through the service. They check the results through
 * rbacRoleBindings, countOrganizationCloudRoleBindings and a per-reason record query that also
 * returns deleted rows.
 */
package io.confluent.rbacdb.orm;

import com.google.common.collect.Sets;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.testing.TestIndependenceUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MalformedObjectNameException;
import javax.ws.rs.ClientErrorException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

public class RbacOrmDbServiceTest {
    /**
     * Rebuilt by setupDb before each test, so no service instance is carried from one test method
     * to the next.
     */
    private RbacOrmDbService ormService;
    /**
     * Static, so the one database brought up in startContainer serves every test method; its URL
     * and credentials feed the service constructor in setupDb.
     */
    private static final PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();


    /**
     * Runs once, before the per-method setup that reads the database URL and credentials from the
     * test bed.
     */
    @BeforeClass
    public static void startContainer() {
        postgresDbTestBed.setupDb();
    }

    /**
     * Runs once, after every test in the class has finished.
     */
    @AfterClass
    public static void stopContainer() {
        postgresDbTestBed.teardownDb();
    }

    @BeforeMethod
    public void setupDb(Method method) throws MalformedObjectNameException {
        // Builds a new service for each test from the default role policy and the test bed's
        // connection details; the two trailing arguments are passed as they stand.
        ormService = new RbacOrmDbService(RbacRoles.loadDefaultPolicy(true),
                        postgresDbTestBed.getDbUrl(),
                        postgresDbTestBed.getDbUser(),
                        postgresDbTestBed.getDbPass(),
                        true,
                        10);
    }

    @AfterMethod
    public void tearDown() throws Exception {
    }

    /**
     * Reads bindings that this test never adds: it expects the store to already hold exactly six
     * for flowserviceadmin, all at the empty scope built by a bare Scope.Builder, with these six
     * role names. Any extra live binding for this principal would break the size check.
     */
    @Test
    public void testGetInitialRoleBindings() {
        Set<RoleBinding> roleBindings = ormService.rbacRoleBindings(new KafkaPrincipal("User", "flowserviceadmin"));
        Assert.assertEquals(roleBindings.size(), 6);
        KafkaPrincipal flowserviceadmin = new KafkaPrincipal("User", "flowserviceadmin");
        for (RoleBinding roleBinding: roleBindings) {
            Assert.assertEquals(roleBinding.principal(), flowserviceadmin);
            Assert.assertEquals(roleBinding.scope(), new Scope.Builder().build());
        }
        // Comparing the role names as a set pins the exact six names, so a swapped role fails even
        // when the size still matches.
        Assert.assertEquals(roleBindings.stream().map(RoleBinding::role).collect(Collectors.toSet()),
                Sets.newHashSet("CCloudRoleBindingAdmin",
                        "CCloudTopicRoleBindingAdmin",
                        "CCloudGroupRoleBindingAdmin",
                        "CCloudInternalRoleBindingAdmin",
                        "CCloudSubjectRoleBindingAdmin",
                        "CCloudIdentityProviderAdmin"));
    }

    /**
     * Round trip through the add and remove overloads that take no reason. The binding appears for
     * the target, and the organization count for acme goes from 0 to 1 and back to 0. Since acme
     * is a fixed name in a shared database, these counts assume no other live binding at that
     * organization.
     */
    @Test
    public void testBasicAddRemoveRoleBindings() {
        Scope scope = new Scope.Builder().addPath("organization=acme").addPath("environment=stg")
                .addPath("cloud-cluster=1")
                .build();
        KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", "testCallingUser");
        KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", "testAddRemoveTargetUser");
        // The fourth constructor argument is null here; the binding read back must still equal
        // this value, because contains is checked below.
        RoleBinding roleBinding = new RoleBinding(targetPrincipal, "CloudClusterAdmin", scope, null);
        ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        Set<RoleBinding> roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 1);
        Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings("acme"), 1);

        ormService.removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 0);
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings("acme"), 0);
    }

    /**
     * Uses a principal name made of a quote, a semicolon and SQL statement text. The test passes
     * only if that name is stored and read back character for character, and the table stays
     * usable for the remove and the final lookup.
     */
    @Test
    public void testSqlInjection() {
        Scope scope = new Scope.Builder().addPath("organization=acme").addPath("environment=stg")
                .addPath("cloud-cluster=1")
                .build();
        String name = "'; drop table rbac.rolebinding;";

        KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", name);
        KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", name);
        RoleBinding roleBinding = new RoleBinding(targetPrincipal, "CloudClusterAdmin", scope, null);
        ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        Set<RoleBinding> roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 1);
        // Compares the stored name with the raw string instead of relying on contains, so any
        // change to the name on its way through the store shows up here.
        Assert.assertTrue(roleBindingForPrincipal.iterator().next().principal().getName().equals(name));

        // Removing with the same name must find the row that was added; the lookup afterwards
        // returns nothing.
        ormService.removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 0);
    }

    /**
     * The argument order puts bob's principal and expected size before alice's. Each lookup counts
     * only live bindings, as the soft-delete checks in the tests below show.
     */
    public void assertAliceAndBobRoleBindings(KafkaPrincipal bob, KafkaPrincipal alice, int bobSize, int aliceSize) {
        Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), bobSize);
        Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), aliceSize);
    }

    /**
     * Checks that undeleting a user's bindings requires the recorded delete reason to match.
     * Trace: bob 1 and alice 2 after the adds. Deleting bob's binding gives 0 and 2. The
     * wrong-reason undelete leaves 0 and 2, and the right one gives 1 and 2. Deleting alice's two
     * gives 1 and 0, and undeleting alice with their reason gives 1 and 2.
     */
    @Test
    public void testUserUndeleteMatchOnReason() throws Exception {
        String aliceName = TestIndependenceUtil.uniquify("alice");
        KafkaPrincipal alice = new KafkaPrincipal("User", aliceName);
        String bobName = TestIndependenceUtil.uniquify("bob");
        KafkaPrincipal bob = new KafkaPrincipal("User", bobName);
        KafkaPrincipal caller = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("caller"));
        String acme = TestIndependenceUtil.uniquify("acme");
        Scope acmeOrg = new Scope.Builder().addPath("organization="+acme).build();
        Scope acmeStg = new Scope.Builder().addPath("organization="+acme).addPath("environment=stg").build();

        // Reasons are JSON text stored with each binding. The delete reasons are wrapped as a
        // reason object, and the wrong variant differs only by a suffix inside the value.
        String reason1 = "{\"test\":\"reason-1\"}";
        String reason2 = "{\"test\":\"reason-2\"}";
        String reason3 = "{\"test\":\"reason-3\"}";
        String deleteReason1 = "Ticket-ABC: Simple reason delete";
        String formatDeleteReason1 = String.format("{\"reason\": \"%s\"}", deleteReason1);
        String wrongDeleteReason1 = String.format("{\"reason\": \"%swrong\"}", deleteReason1);
        String deleteReason2 = "Ticket-123: Delete Alice's rolebindings";
        String formatDeleteReason2 = String.format("{\"reason\": \"%s\"}", deleteReason2);

        assertAliceAndBobRoleBindings(bob, alice, 0, 0);

        CloudRoleBinding envAdminRoleBinding = ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeStg, reason1);
        assertAliceAndBobRoleBindings(bob, alice, 1, 0);

        CloudRoleBinding orgAdminRoleBinding = ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason2);
        CloudRoleBinding metricsViewerRoleBinding = ormService.addRoleBinding(caller, alice, "MetricsViewer", acmeOrg, reason3);
        assertAliceAndBobRoleBindings(bob, alice, 1, 2);

        // Deletes by the resource id returned from the add, recording formatDeleteReason1 as the
        // reason the later undelete must match.
        ormService.deleteRoleBindingsByIds(caller, Collections.singleton(envAdminRoleBinding.getResourceId()), formatDeleteReason1);
        assertAliceAndBobRoleBindings(bob, alice, 0, 2);

        // A ClientErrorException is tolerated but not required, since the test does not fail when
        // none is thrown. The assertion after the block is what shows nothing was restored.
        try {
            ormService.undeleteRoleBindingsForUser(caller, acme, bobName, wrongDeleteReason1, "{\"reason\":\"Ticket-DEF Undelete for Bob\"}");
        } catch (ClientErrorException e) {
            //expected
        }
        assertAliceAndBobRoleBindings(bob, alice, 0, 2);

        // The organization is passed as the bare uniquified name and the user as a name string,
        // not as a Scope or a principal.
        ormService.undeleteRoleBindingsForUser(caller, acme, bobName, formatDeleteReason1, "{\"reason\":\"Ticket-DEF Undelete for Bob\"}");
        assertAliceAndBobRoleBindings(bob, alice, 1, 2);

        ormService.deleteRoleBindingsByIds(caller, Collections.singleton(orgAdminRoleBinding.getResourceId()), formatDeleteReason2);
        ormService.deleteRoleBindingsByIds(caller, Collections.singleton(metricsViewerRoleBinding.getResourceId()), formatDeleteReason2);
        assertAliceAndBobRoleBindings(bob, alice, 1, 0);

        // Alice's two bindings were deleted in separate calls with the same reason, and this one
        // undelete restores both.
        ormService.undeleteRoleBindingsForUser(caller, acme, aliceName, formatDeleteReason2, "{\"reason\":\"Ticket-456 Undelete for Alice\"}");
        assertAliceAndBobRoleBindings(bob, alice, 1, 2);
    }

    /**
     * Follows the same flow as the user case but undeletes by scope. Bob's binding lives at an
     * environment under the organization, yet undeleting at acmeOrg restores it, so a scope
     * undelete reaches bindings nested below the given scope.
     */
    @Test
    public void testScopeUndeleteMatchOnReason() {
        String aliceName = TestIndependenceUtil.uniquify("alice");
        KafkaPrincipal alice = new KafkaPrincipal("User", aliceName);
        String bobName = TestIndependenceUtil.uniquify("bob");
        KafkaPrincipal bob = new KafkaPrincipal("User", bobName);
        KafkaPrincipal caller = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("caller"));
        String acme = TestIndependenceUtil.uniquify("acme");
        Scope acmeOrg = new Scope.Builder().addPath("organization="+acme).build();
        Scope acmeStg = new Scope.Builder().addPath("organization="+acme).addPath("environment=stg").build();

        String reason1 = "{\"test\":\"reason-1\"}";
        String reason2 = "{\"test\":\"reason-2\"}";
        String reason3 = "{\"test\":\"reason-3\"}";
        String deleteReason1 = "Ticket-ABC: Simple reason delete";
        String formatDeleteReason1 = String.format("{\"reason\": \"%s\"}", deleteReason1);
        String wrongDeleteReason1 = String.format("{\"reason\": \"%swrong\"}", deleteReason1);
        String deleteReason2 = "Ticket-123: Delete Alice's rolebindings";
        String formatDeleteReason2 = String.format("{\"reason\": \"%s\"}", deleteReason2);

        assertAliceAndBobRoleBindings(bob, alice, 0, 0);

        CloudRoleBinding envAdminRoleBinding = ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeStg, reason1);
        assertAliceAndBobRoleBindings(bob, alice, 1, 0);

        CloudRoleBinding orgAdminRoleBinding = ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason2);
        CloudRoleBinding metricsViewerRoleBinding = ormService.addRoleBinding(caller, alice, "MetricsViewer", acmeOrg, reason3);
        assertAliceAndBobRoleBindings(bob, alice, 1, 2);

        ormService.deleteRoleBindingsByIds(caller, Collections.singleton(envAdminRoleBinding.getResourceId()), formatDeleteReason1);
        assertAliceAndBobRoleBindings(bob, alice, 0, 2);

        // As in the user test, the exception is optional; only the counts afterwards are asserted.
        try {
            ormService.undeleteRoleBindingsForScope(caller, acmeOrg, wrongDeleteReason1, "{\"reason\":\"Ticket-DEF Undelete org scope\"}");
        } catch (ClientErrorException e) {
            //expected
        }
        assertAliceAndBobRoleBindings(bob, alice, 0, 2);

        ormService.undeleteRoleBindingsForScope(caller, acmeOrg, formatDeleteReason1, "{\"reason\":\"Ticket-DEF Undelete org scope\"}");
        assertAliceAndBobRoleBindings(bob, alice, 1, 2);

        ormService.deleteRoleBindingsByIds(caller, Collections.singleton(orgAdminRoleBinding.getResourceId()), formatDeleteReason2);
        ormService.deleteRoleBindingsByIds(caller, Collections.singleton(metricsViewerRoleBinding.getResourceId()), formatDeleteReason2);
        // Bob's binding was undeleted above and is now deleted again under formatDeleteReason2.
        // The org-scope undelete below therefore matches it by this newer reason, and all three
        // bindings come back, giving 1 and 2.
        ormService.deleteRoleBindingsByIds(caller, Collections.singleton(envAdminRoleBinding.getResourceId()), formatDeleteReason2);
        assertAliceAndBobRoleBindings(bob, alice, 0, 0);

        ormService.undeleteRoleBindingsForScope(caller, acmeOrg, formatDeleteReason2, "{\"reason\":\"Ticket-456 Undelete org scope\"}");
        assertAliceAndBobRoleBindings(bob, alice, 1, 2);
    }

    /**
     * Test addition and removal of RoleBindings with tracking of soft deletion
     */
    @Test
    public void testAdvancedAddRemoveRoleBindings() {
        // rbacRoleBindingRecordsIncludingDeleted returns the records whose reason equals the
        // argument, live or deleted. The checks below show that a removal replaces the stored
        // reason with the removal reason, so a record moves from one reason's list to another's.
        KafkaPrincipal alice = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("alice"));
        KafkaPrincipal bob = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("bob"));
        KafkaPrincipal caller = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("caller"));
        String acme = TestIndependenceUtil.uniquify("acme");
        Scope acmeOrg = new Scope.Builder().addPath("organization="+acme).build();
        Scope acmeDev = new Scope.Builder().addPath("organization="+acme).addPath("environment=dev").build();
        Scope acmeStg = new Scope.Builder().addPath("organization="+acme).addPath("environment=stg").build();
        // The reasons are distinct JSON strings that act as keys for the per-reason record
        // queries.
        String reason1 = "{\"test\":\"reason-1\"}";
        String reason2 = "{\"test\":\"reason-2\"}";
        String reason3 = "{\"test\":\"reason-3\"}";
        String reason4 = "{\"test\":\"reason-4\"}";
        String reason5 = "{\"test\":\"reason-5\"}";

        Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty());
        Assert.assertTrue(ormService.rbacRoleBindings(bob).isEmpty());

        ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeStg, reason1);
        Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 1);
        Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
        // check that records have not been deleted

        List<RoleBindingRecord> records1 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
        Assert.assertEquals(records1.size(), 1);
        Assert.assertEquals(records1.stream().filter(r -> r.getDeleted()).count(), 0);
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 1);

        // add the same role on a different scope with same reason
        ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeDev, reason1);
        // The same role, principal and reason at a different environment make a separate binding:
        // two live bindings and two reason1 records.
        Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
        Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
        List<RoleBindingRecord> records11 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
        Assert.assertEquals(records11.size(), 2);
        Assert.assertEquals(records11.stream().filter(r -> r.getDeleted()).count(), 0);
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 2);

        // add a different role to bob with a new reason
        ormService.addRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason2);
        Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 3);
        Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
        List<RoleBindingRecord> records12 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
        Assert.assertEquals(records12.size(), 2);
        Assert.assertEquals(records12.stream().filter(r -> r.getDeleted()).count(), 0);
        List<RoleBindingRecord> records2 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
        Assert.assertEquals(records2.size(), 1);
        Assert.assertEquals(records2.stream().filter(r -> r.getDeleted()).count(), 0);
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 3);

        // add a role to alice with the first reason
        ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason1);
        Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 3);
        Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
        List<RoleBindingRecord> records13 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
        // reason1 now covers three records across two principals. The organization count is 4:
        // bob's two environment bindings, bob's organization binding and alice's.
        Assert.assertEquals(records13.size(), 3);
        Assert.assertEquals(records13.stream().filter(r -> r.getDeleted()).count(), 0);
        List<RoleBindingRecord> records21 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
        Assert.assertEquals(records21.size(), 1);
        Assert.assertEquals(records21.stream().filter(r -> r.getDeleted()).count(), 0);
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 4);

        // remove a role from bob
        ormService.removeRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason3);
        List<RoleBindingRecord> records14 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
        Assert.assertEquals(records14.size(), 3);
        Assert.assertEquals(records14.stream().filter(r -> r.getDeleted()).count(), 0);
        List<RoleBindingRecord> records22 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
        // After the removal with reason3, the record no longer appears under reason2 and is found
        // under reason3 as deleted, so the removal overwrites the reason while keeping the row.
        Assert.assertEquals(records22.size(), 0);
        Assert.assertEquals(records22.stream().filter(r -> r.getDeleted()).count(), 0);
        List<RoleBindingRecord> records3 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
        Assert.assertEquals(records3.size(), 1);
        Assert.assertEquals(records3.stream().filter(r -> r.getDeleted()).count(), 1);
        Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
        Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
        // The count drops from 4 to 3, so soft-deleted rows are left out of the organization
        // count.
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 3);

        // soft delete all rolebindings from bob
        ormService.removeAllRoleBindingsForPrincipal(caller, bob, reason4);
        List<RoleBindingRecord> records15 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
        // reason1 drops from 3 to 1, because bob's two environment bindings now carry reason4 (the
        // two deleted records checked below) and only alice's binding keeps reason1.
        Assert.assertEquals(records15.size(), 1);
        Assert.assertEquals(records15.stream().filter(r -> r.getDeleted()).count(), 0);
        List<RoleBindingRecord> records23 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
        Assert.assertEquals(records23.size(), 0);
        Assert.assertEquals(records23.stream().filter(r -> r.getDeleted()).count(), 0);
        List<RoleBindingRecord> records31 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
        // The record already deleted under reason3 is not restamped by the principal-wide removal
        // and still appears once under reason3.
        Assert.assertEquals(records31.size(), 1);
        Assert.assertEquals(records31.stream().filter(r -> r.getDeleted()).count(), 1);
        List<RoleBindingRecord> records4 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason4);
        Assert.assertEquals(records4.size(), 2);
        Assert.assertEquals(records4.stream().filter(r -> r.getDeleted()).count(), 2);
        Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 0);
        Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 1);

        // soft delete all rolebindings on org scope with new reason5
        ormService.removeAllRoleBindingsForScope(caller, acmeOrg, reason5);
        List<RoleBindingRecord> records16 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
        // Alice's organization binding was the only live one at acmeOrg. It moves from reason1 to
        // reason5 as one deleted record, which leaves reason1 empty.
        Assert.assertEquals(records16.size(), 0);
        Assert.assertEquals(records16.stream().filter(r -> r.getDeleted()).count(), 0);
        List<RoleBindingRecord> records24 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
        Assert.assertEquals(records24.size(), 0);
        Assert.assertEquals(records24.stream().filter(r -> r.getDeleted()).count(), 0);
        List<RoleBindingRecord> records32 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
        Assert.assertEquals(records32.size(), 1);
        Assert.assertEquals(records32.stream().filter(r -> r.getDeleted()).count(), 1);
        List<RoleBindingRecord> records41 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason4);
        // Bob's records deleted earlier keep reason4 and are not counted again under reason5.
        Assert.assertEquals(records41.size(), 2);
        Assert.assertEquals(records41.stream().filter(r -> r.getDeleted()).count(), 2);
        List<RoleBindingRecord> records5 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason5);
        Assert.assertEquals(records5.size(), 1);
        Assert.assertEquals(records5.stream().filter(r -> r.getDeleted()).count(), 1);

        // With every binding soft-deleted, the lookups and the organization count are all zero,
        // while the reason queries still return the rows.
        Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 0);
        Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 0);
        Assert.assertEquals(ormService.countOrganizationCloudRoleBindings(acme), 0);
    }


    /**
     * Adds, removes and re-adds the same binding, then adds it twice more, once from another
     * caller. Each time, the target ends with exactly one visible binding equal to the original.
     * This test uses the fixed names acme and testAddRemoveTargetUser, not uniquified ones.
     */
    @Test
    public void testCIAM1418() {
        Scope scope = new Scope.Builder().addPath("organization=acme").addPath("environment=stg")
                .addPath("cloud-cluster=1")
                .build();
        KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", "testCallingUser");
        KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", "testAddRemoveTargetUser");
        RoleBinding roleBinding = new RoleBinding(targetPrincipal, "CloudClusterAdmin", scope, null);
        ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        Set<RoleBinding> roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 1);
        Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));

        ormService.removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 0);

        // Re-adding after a soft delete makes the binding visible again instead of leaving it
        // hidden by the deleted row.
        ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 1);
        Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));

        // A repeat add from the same caller leaves the lookup at one binding.
        ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 1);
        Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));

        // Changing only the calling principal still leaves the lookup at one binding for the
        // target.
        callingPrincipal = new KafkaPrincipal("User", "testCallingUser2");
        ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());
        roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);

        Assert.assertEquals(roleBindingForPrincipal.size(), 1);
        Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));
    }

}
