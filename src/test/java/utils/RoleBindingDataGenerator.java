/*
 * Standalone generator that writes SQL inserts of synthetic role bindings to rolebindings.sql.
 * Counts and role choices come from a seeded Random, but organization ids come from
 * UUID.randomUUID, so the output differs between runs. Each organization is one transaction
 * holding its environments, the cloud clusters of each environment and a few bindings per cluster.
 * Users are cycled through round robin, and each binding becomes an organization-admin,
 * environment-admin or cluster-admin row.
 */
package utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Random;
import java.util.UUID;

public class RoleBindingDataGenerator {
  private static void printInserts(Writer writer,
          long seed, int orgs, int maxEnvsPerOrg, int maxCloudClustersPerEnv, int maxUsersPerOrg,
          double orgAdminRate, double envAdminRate, int maxBindingsPerResource, double deleteRate)
          throws IOException {

    Random random = new Random(seed);
    int totalEnvs = 0;
    int totalLkcs = 0;
    // The counters span all organizations, so every environment, cluster and binding id in the
    // file is distinct. Binding ids start at rb-000001, while environment and cluster ids start at
    // 000000; with %06x, 26 becomes lkc-00001a.
    int totalBindings = 1;

    for (int i = 0; i < orgs; i++) {
      String orgId = UUID.randomUUID().toString();
      // nextInt(n) + 1 yields 1..n, so each organization has at least one user and one
      // environment; a non-positive max makes nextInt throw.
      int usersInOrg = random.nextInt(maxUsersPerOrg) + 1;
      boolean[] isOrgAdmin = new boolean[usersInOrg];
      int orgUser = 0;

      writer.write("START TRANSACTION;\n");
      int envs = random.nextInt(maxEnvsPerOrg) + 1;
      for (int j = 0; j < envs; j++) {
        String envId = String.format("env-%06x", totalEnvs++);
        boolean[] isEnvAdmin = new boolean[usersInOrg];
        int cloudClusters = random.nextInt(maxCloudClustersPerEnv) + 1;
        for (int k = 0; k < cloudClusters; k++) {
          String lkcId = String.format("lkc-%06x", totalLkcs++);
          boolean[] isClusterAdmin = new boolean[usersInOrg];
          // Unlike the counts above, this yields 0..max-1, so a cluster can get no bindings; with
          // max 10 it gets at most 9.
          int bindings = random.nextInt(maxBindingsPerResource);
          for (int l = 0; l < bindings; l++) {
            String roleBindingId = String.format("rb-%06x", totalBindings++);
            // Organization index and user index, three hex digits each; organization 1 and user 10
            // give u-00100a.
            String userId = String.format("u-%03x%03x", i, orgUser);
            String deleted = "false";

            // The deleted flag is drawn independently of the role. A deleted row still sets the
            // admin flag below, so that user gets no further binding of that kind.
            if (random.nextFloat() < deleteRate) {
              deleted = "true";
            }
            // Each branch draws its own float, so environment admin is tried only after
            // organization admin is rejected. Admin flags are per organization, per environment
            // and per cluster, respectively. When all three flags are set, nothing is written, but
            // the binding id is still used, which leaves gaps in the ids.
            if (random.nextFloat() < orgAdminRate && !isOrgAdmin[orgUser]) {
              writer.write(String.format("INSERT INTO rbac.role_binding (id, user_id, role_name, organization_id, deleted, created_by, modified_by) VALUES " +
                              "('%s', '%s', '%s', '%s', %s, 'flowserviceadmin', 'flowserviceadmin');\n",
                      roleBindingId, userId, "OrganizationAdmin", orgId, deleted));
              isOrgAdmin[orgUser] = true;
            } else if (random.nextFloat() < envAdminRate && !isEnvAdmin[orgUser]) {
              writer.write(String.format("INSERT INTO rbac.role_binding (id, user_id, role_name, organization_id, account_id, deleted, created_by, modified_by) VALUES " +
                              "('%s', '%s', '%s', '%s', '%s', %s, 'flowserviceadmin', 'flowserviceadmin');\n",
                      roleBindingId, userId, "EnvironmentAdmin", orgId, envId, deleted));
              isEnvAdmin[orgUser] = true;
            } else if (!isClusterAdmin[orgUser]) {
              writer.write(String.format("INSERT INTO rbac.role_binding (id, user_id, role_name, organization_id, account_id, cloud_cluster_id, deleted, created_by, modified_by) VALUES " +
                              "('%s', '%s', '%s', '%s', '%s', '%s', %s, 'flowserviceadmin', 'flowserviceadmin');\n",
                      roleBindingId, userId, "CloudClusterAdmin", orgId, envId, lkcId, deleted));
              isClusterAdmin[orgUser] = true;
            }
            // The user index advances even when no row was written and wraps modulo usersInOrg.
            orgUser = (orgUser + 1) % usersInOrg;
          }
        }
      }
      writer.write("COMMIT;\n");
    }
  }

  public static void main(String[] args) throws IOException {
    FileWriter writer = new FileWriter("rolebindings.sql");
    // Seed 12345, 4095 organizations, up to 10 environments, 50 clusters per environment and 1000
    // users, admin rates 0.2 and 0.1, fewer than 10 bindings per cluster, and a 10% delete rate.
    printInserts(writer,
            12345, 4095, 10, 50, 1000,
            0.2, 0.1, 10, 0.10);
    writer.flush();
    writer.close();
  }
}
