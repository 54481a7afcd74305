/*
 * Builds an in-memory tree of sample organizations, environments, clusters and resources with
 * unique ids, then writes RBAC role bindings for every node of that tree through RbacOrmDbService.
 * The constructor fills the nested map, and createRoleBindings later walks the same map, choosing
 * which binding to add from each id's prefix. Every binding goes to a newly created user
 * principal.
 */
package utils;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class SampleOrgs {
    /**
     * Org id to env id to cluster id to a set of resource ids; lkc entries hold topic and ksql
     * ids, lsrc entries hold empty sets.
     */
    Map<String, Map<String, Map<String, Set<String>>>> orgEnvLkcTopic;

    /**
     * Creates nOrgs*nEnvs environments; for example nEnvs=3, nLkcs=1, nLsrc=1, nTopics=4,
     * nLksqlc=1 gives each env two clusters, and the lkc set holds five ids.
     */
    public SampleOrgs(int nOrgs, int nEnvs, int nLkcs, int nLsrc, int nLksqlc, int nTopics) {
        orgEnvLkcTopic = new HashMap<>();

        for (int o=0; o<nOrgs; o++) {
            String orgId = o + UUID.randomUUID().toString();
            String orgNice = TestIndependenceUtil.uniquify("0");
            // Overwrites the leading characters of the index-plus-UUID string with the uniquify
            // result, keeping the original total length; substring throws if that result is longer
            // than orgId.
            orgId = orgNice+orgId.substring(orgNice.length());
            Map<String, Map<String, Set<String>>> org = new HashMap<>();
            orgEnvLkcTopic.put(orgId, org);
            for (int e=0; e<nEnvs; e++) {
                String envId = TestIndependenceUtil.uniquify("env-");
                Map<String, Set<String>> env = new HashMap<>();
                org.put(envId, env);
                for (int l=0; l<nLkcs; l++) {
                    String lkcId = TestIndependenceUtil.uniquify("lkc-");
                    Set<String> lkc = new HashSet<>();
                    env.put(lkcId, lkc);
                    for (int t=0; t<nTopics; t++) {
                        String topicId = TestIndependenceUtil.uniquify("topic_");
                        lkc.add(topicId);
                    }
                    // Ksql ids share the lkc's set with topics, so only their prefix tells them
                    // apart later.
                    for (int lk=0; lk<nLksqlc; lk++) {
                        String lksqlId = TestIndependenceUtil.uniquify("lksqlc-");
                        lkc.add(lksqlId);
                    }
                }
                // Schema registry clusters sit beside the lkcs in the env map but get no child
                // resources.
                for (int l=0; l<nLsrc; l++) {
                    String lsrcId = TestIndependenceUtil.uniquify("lsrc-");
                    Set<String> lsrc = new HashSet<>();
                    env.put(lsrcId, lsrc);

                }
            }

        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers are seen by createRoleBindings.
     */
    public Map<String, Map<String, Map<String, Set<String>>>>  getOrgEnvLkcTopic(){
        return orgEnvLkcTopic;
    }

    /**
     * A fresh principal per binding keeps each role binding tied to its own user.
     */
    private KafkaPrincipal uniquePrincipal() {
        return new KafkaPrincipal("User", TestIndependenceUtil.uniquify("u-"));
    }

    /**
     * Walks orgs, envs and clusters in HashMap/HashSet order, which is unspecified, so bindings
     * are not added in a fixed sequence; callingPrincipalId is used only as the acting principal.
     */
    public void createRoleBindings(RbacOrmDbService rbacOrmDbService, String callingPrincipalId) {
        KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", callingPrincipalId);
        for (String orgId : orgEnvLkcTopic.keySet()) {
            //Assign 1 OrganizationAdmin to each org
            rbacOrmDbService.addRoleBinding(callingPrincipal, uniquePrincipal(),
                                            "OrganizationAdmin",
                                           CloudScope.organizationScope(orgId));
            for (String envId : orgEnvLkcTopic.get(orgId).keySet()) {
                //Assign 1 EnvironmentAdmin to each env;
                rbacOrmDbService.addRoleBinding(callingPrincipal, uniquePrincipal(),
                                               "EnvironmentAdmin",
                                               CloudScope.envScope(orgId,envId));
                for (String envBoundClusterId: orgEnvLkcTopic.get(orgId).get(envId).keySet()) {
                    // Cluster ids are routed by prefix; an id that starts with neither "lkc-" nor
                    // "lsrc-" gets no binding.
                    if (envBoundClusterId.startsWith("lkc-")) {
                        String lkcId = envBoundClusterId;
                        //Assign 1 CloudClusterAdmin to each lkc
                        rbacOrmDbService.addRoleBinding(callingPrincipal, uniquePrincipal(),
                                                        "CloudClusterAdmin",
                                CloudScope.cloudClusterScope(orgId, envId,lkcId));

                        // Grants ResourceOwner on the literal "kafka-cluster" Cluster pattern in
                        // the lkc's kafka scope, in addition to the CloudClusterAdmin binding
                        // above.
                        rbacOrmDbService.addResourceRoleBindings(callingPrincipal, uniquePrincipal(),
                                                                 "ResourceOwner",
                                                                 CloudScope.kafkaScope(orgId, envId, lkcId),
                                                                 Collections.singleton(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)));
                        // Each topic adds one DeveloperManage binding on that literal topic name,
                        // and each ksql id adds one ResourceOwner binding on a KSQL cluster scope
                        // under this lkc.
                        for (String resource : orgEnvLkcTopic.get(orgId).get(envId).get(lkcId)) {
                            if (resource.startsWith("topic_")) {
                                String topic = resource;
                                rbacOrmDbService.addResourceRoleBindings(callingPrincipal, uniquePrincipal(),
                                                                         "DeveloperManage",
                                                                         CloudScope.kafkaScope(orgId,envId,lkcId),
                                                                         Collections.singleton(new ResourcePattern("Topic", topic, PatternType.LITERAL)));
                            }
                            if (resource.startsWith("lksqlc-")) {
                                String lksqlId = resource;
                                rbacOrmDbService.addRoleBinding(callingPrincipal, uniquePrincipal(),
                                                                "ResourceOwner",
                                                                CloudScope.getScope(orgId, envId, lkcId, ClusterType.KSQL_CLUSTER.value(), lksqlId));
                            }
                        }
                    }
                    if (envBoundClusterId.startsWith("lsrc-")) {
                        String lsrId = envBoundClusterId;
                        // Schema registry scope passes null for the kafka cluster, since lsrc ids
                        // are bound to the environment rather than to an lkc.
                        rbacOrmDbService.addRoleBinding(callingPrincipal, uniquePrincipal(),
                                                        "ResourceOwner",
                                                        CloudScope.getScope(orgId, envId, null, ClusterType.SCHEMA_REGISTRY_CLUSTER.value(),lsrId));

                    }
                }
            }
        }

    }

}
