package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;
import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING_PUBLISH;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.jooq.Sequences;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * The role binding store in PostgreSQL: jOOQ over a HikariCP pool. Removing a binding only marks
 * its row deleted; every insert and every change gives the row a new last_change_id, and the
 * change feed and its publishes follow those ids.
 */
public class RbacOrmDbService implements RbacOrmService {
  private static final Field<Long> NEXT_CHANGE_ID =
      Sequences.ROLE_BINDING_LAST_CHANGE_ID_SEQ.nextval();

  private final HikariDataSource dataSource;
  private final DSLContext dslContext;
  private final int lockTimeoutMs;

  /**
   * A store whose publishes wait for the publish lock without limit. The store accepts any role
   * name, so it does not consult the policy.
   */
  public RbacOrmDbService(RbacRoles rbacRoles, String dbUrl, String userName, String password,
                          boolean skipHealthcheck, int connectionPoolSize) {
    this(dbUrl, userName, password, skipHealthcheck, connectionPoolSize, 0);
  }

  /**
   * @param skipHealthcheck when false, the role binding table is read once before this returns
   * @param lockTimeoutMs how long a publish waits for the publish lock; 0 waits without limit
   */
  public RbacOrmDbService(String dbUrl, String userName, String password, boolean skipHealthcheck,
                          int connectionPoolSize, int lockTimeoutMs) {
    HikariConfig config = new HikariConfig();
    config.setJdbcUrl(dbUrl);
    config.setUsername(userName);
    config.setPassword(password);
    config.setMaximumPoolSize(connectionPoolSize);
    this.dataSource = new HikariDataSource(config);
    this.dslContext = DSL.using(dataSource, SQLDialect.POSTGRES);
    this.lockTimeoutMs = lockTimeoutMs;
    if (!skipHealthcheck) {
      dslContext.selectOne().from(ROLE_BINDING).limit(1).fetch();
    }
  }

  protected DSLContext getDSLContext() {
    return dslContext;
  }

  @Override
  public void close() {
    dataSource.close();
  }

  // Look-ups

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    return liveRoleBindings(ROLE_BINDING.USER_ID.eq(principal.getName()));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    return liveRoleBindings(anyScope(scopes, ScopeConditions::getExactScopeCondition));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return liveRoleBindings(ROLE_BINDING.USER_ID.eq(principal.getName())
        .and(anyScope(scopes, ScopeConditions::getExactScopeCondition)));
  }

  /**
   * The live resources of the principal's role at exactly the scope.
   */
  public Collection<ResourcePattern> rbacResources(KafkaPrincipal principal, String role,
                                                   Scope scope) {
    return dslContext.selectFrom(ROLE_BINDING)
        .where(bindingCondition(principal, role, scope))
        .and(ROLE_BINDING.RESOURCE_TYPE.isNotNull()).and(ROLE_BINDING.DELETED.isFalse())
        .fetch().stream().map(RbacOrmDbService::resourceOf).collect(Collectors.toSet());
  }

  /**
   * The scopes that have at least one live binding.
   */
  public Set<Scope> knownScopes() {
    return dslContext.selectDistinct(ScopeConditions.SCOPE_FIELDS).from(ROLE_BINDING)
        .where(ROLE_BINDING.DELETED.isFalse()).fetch().stream()
        .map(RbacOrmDbService::scopeOf).collect(Collectors.toSet());
  }

  /**
   * Live rows at the organization or inside it.
   */
  public int countOrganizationCloudRoleBindings(String orgId) {
    return dslContext.fetchCount(ROLE_BINDING,
        ROLE_BINDING.ORGANIZATION_ID.eq(orgId).and(ROLE_BINDING.DELETED.isFalse()));
  }

  /**
   * Rows whose current reason is the given one, deleted or not, oldest change first.
   */
  public List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(String reason) {
    return dslContext.selectFrom(ROLE_BINDING).where(ROLE_BINDING.REASON.eq(reason))
        .orderBy(ROLE_BINDING.LAST_CHANGE_ID).fetch();
  }

  public Optional<CloudRoleBinding> rbacCloudRoleBinding(String id, boolean includeDeleted) {
    return dslContext.selectFrom(ROLE_BINDING).where(ROLE_BINDING.ID.eq(id))
        .and(includeDeleted ? DSL.trueCondition() : ROLE_BINDING.DELETED.isFalse())
        .fetchOptional().map(RbacOrmDbService::toCloudRoleBinding);
  }

  public long maxRoleBindingLastChangeId() {
    return dslContext.select(DSL.coalesce(DSL.max(ROLE_BINDING.LAST_CHANGE_ID), 0L))
        .from(ROLE_BINDING).fetchOne().value1();
  }

  // Grants

  public CloudRoleBinding addRoleBinding(KafkaPrincipal caller, KafkaPrincipal principal,
                                         String role, Scope scope) {
    return addRoleBinding(caller, principal, role, scope, null);
  }

  @Override
  public CloudRoleBinding addRoleBinding(KafkaPrincipal caller, KafkaPrincipal principal,
                                         String role, Scope scope, String reason) {
    return toCloudRoleBinding(dslContext.transactionResult(cfg ->
        addRow(cfg.dsl(), caller, principal, role, scope, null, reason)));
  }

  /**
   * One row per resource; resources that are live already keep their rows.
   */
  @Override
  public Collection<CloudRoleBinding> addResourceRoleBindings(
      KafkaPrincipal caller, KafkaPrincipal principal, String role, Scope scope,
      Collection<ResourcePattern> resources) {
    return dslContext.transactionResult(cfg -> resources.stream()
        .map(resource -> addRow(cfg.dsl(), caller, principal, role, scope, resource, null))
        .map(RbacOrmDbService::toCloudRoleBinding).collect(Collectors.toList()));
  }

  /**
   * Makes the live resources of the principal's role at the scope exactly the given ones: rows of
   * other resources are marked deleted, missing ones inserted, the rest left as they are.
   */
  public void replaceResourceRoleBindings(KafkaPrincipal caller, KafkaPrincipal principal,
                                          String role, Scope scope,
                                          Collection<ResourcePattern> resources) {
    dslContext.transaction(cfg -> {
      DSLContext dsl = cfg.dsl();
      List<String> stale = dsl.selectFrom(ROLE_BINDING).where(bindingCondition(principal, role, scope))
          .and(ROLE_BINDING.RESOURCE_TYPE.isNotNull()).and(ROLE_BINDING.DELETED.isFalse())
          .fetch().stream().filter(row -> !resources.contains(resourceOf(row)))
          .map(RoleBindingRecord::getId).collect(Collectors.toList());
      setDeleted(dsl, true, caller, null, ROLE_BINDING.ID.in(stale));
      resources.forEach(resource -> addRow(dsl, caller, principal, role, scope, resource, null));
    });
  }

  /**
   * Copies every live binding of one organization into another, unless the copy is live there
   * already.
   */
  public void duplicateRoleBindingsForOrganization(KafkaPrincipal caller, String fromOrgId,
                                                   String toOrgId, String reason) {
    dslContext.transaction(cfg -> {
      DSLContext dsl = cfg.dsl();
      for (RoleBindingRecord row : dsl.selectFrom(ROLE_BINDING)
          .where(ROLE_BINDING.ORGANIZATION_ID.eq(fromOrgId)).and(ROLE_BINDING.DELETED.isFalse())
          .orderBy(ROLE_BINDING.LAST_CHANGE_ID).fetch()) {
        Scope scope = CloudScope.getScope(toOrgId, row.getAccountId(), row.getCloudClusterId(),
            row.getClusterType(), row.getLogicalClusterId());
        addRow(dsl, caller, principalOf(row.getUserId()), row.getRoleName(), scope,
            resourceOf(row), reason);
      }
    });
  }

  // Removals and undeletes

  public void removeRoleBinding(KafkaPrincipal caller, KafkaPrincipal principal, String role,
                                Scope scope) {
    removeRoleBinding(caller, principal, role, scope, null);
  }

  @Override
  public void removeRoleBinding(KafkaPrincipal caller, KafkaPrincipal principal, String role,
                                Scope scope, String reason) {
    setDeleted(dslContext, true, caller, reason,
        bindingCondition(principal, role, scope).and(ROLE_BINDING.RESOURCE_TYPE.isNull()));
  }

  /**
   * Marks deleted the live resource rows of the principal's role at the scope that match any of
   * the filters.
   */
  public void removeResourceRoleBindings(KafkaPrincipal caller, KafkaPrincipal principal,
                                         String role, Scope scope,
                                         Collection<ResourcePatternFilter> filters) {
    Condition matches = DSL.or(filters.stream().map(filter -> ROLE_BINDING.RESOURCE_TYPE
            .eq(filter.resourceType().name()).and(ROLE_BINDING.RESOURCE_NAME.eq(filter.name()))
            .and(ROLE_BINDING.PATTERN_TYPE.eq(filter.patternType().name())))
        .collect(Collectors.toList()));
    setDeleted(dslContext, true, caller, null,
        bindingCondition(principal, role, scope).and(matches));
  }

  public void removeAllRoleBindingsForPrincipal(KafkaPrincipal caller, KafkaPrincipal principal,
                                                String reason) {
    setDeleted(dslContext, true, caller, reason, ROLE_BINDING.USER_ID.eq(principal.getName()));
  }

  /**
   * Marks deleted every live binding at the scope or inside it.
   */
  public void removeAllRoleBindingsForScope(KafkaPrincipal caller, Scope scope, String reason) {
    setDeleted(dslContext, true, caller, reason,
        ScopeConditions.getDescendantScopesCondition(scope));
  }

  public void deleteRoleBindingsByIds(KafkaPrincipal caller, Collection<String> ids,
                                      String reason) {
    setDeleted(dslContext, true, caller, reason, ROLE_BINDING.ID.in(ids));
  }

  /**
   * Deletes the live rows among deleteIds and undeletes the deleted rows among undeleteIds;
   * returns the rows that changed.
   */
  public Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(
      Collection<String> deleteIds, Collection<String> undeleteIds, String reason,
      KafkaPrincipal caller) {
    return dslContext.transactionResult(cfg -> {
      List<RoleBindingRecord> changed = new ArrayList<>(
          setDeleted(cfg.dsl(), true, caller, reason, ROLE_BINDING.ID.in(deleteIds)));
      changed.addAll(setDeleted(cfg.dsl(), false, caller, reason, ROLE_BINDING.ID.in(undeleteIds)));
      return changed.stream().map(RbacOrmDbService::toCloudRoleBinding)
          .collect(Collectors.toList());
    });
  }

  /**
   * Undeletes the user's rows in the organization that were deleted with the given reason.
   *
   * @throws ClientErrorException (404) when no row matches
   */
  public void undeleteRoleBindingsForUser(KafkaPrincipal caller, String orgId, String userName,
                                          String deleteReason, String undeleteReason) {
    undelete(caller, ROLE_BINDING.ORGANIZATION_ID.eq(orgId)
        .and(ROLE_BINDING.USER_ID.eq(userName)), deleteReason, undeleteReason);
  }

  /**
   * Undeletes the rows at the scope or inside it that were deleted with the given reason.
   *
   * @throws ClientErrorException (404) when no row matches
   */
  public void undeleteRoleBindingsForScope(KafkaPrincipal caller, Scope scope,
                                           String deleteReason, String undeleteReason) {
    undelete(caller, ScopeConditions.getDescendantScopesCondition(scope), deleteReason,
        undeleteReason);
  }

  private void undelete(KafkaPrincipal caller, Condition condition, String deleteReason,
                        String undeleteReason) {
    if (setDeleted(dslContext, false, caller, undeleteReason,
        condition.and(ROLE_BINDING.REASON.eq(deleteReason))).isEmpty()) {
      throw new ClientErrorException("No role bindings were deleted with reason " + deleteReason,
          Response.Status.NOT_FOUND);
    }
  }

  // Change feed and publishing

  /**
   * Publishes what changed since the last publish: under the publish lock, hands the feed since
   * the last published change id to the publisher once, then records the publish.
   *
   * @return the count the publisher reports as published
   */
  public int publishRecentlyUpdatedRoleBindings(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher) {
    return dslContext.transactionResult(cfg -> {
      DSLContext dsl = cfg.dsl();
      lockPublishState(dsl);
      UpdatedRoleBindings updated =
          recentlyUpdatedRoleBindings(dsl, maxPublishedRoleBindingLastChangeId(dsl));
      return publish(dsl, publisher, updated, updated.lastChangeId);
    });
  }

  /**
   * Publishes again, in one call, the published live bindings of the scopes, their ancestors and
   * what is inside them.
   */
  public int republishAllRoleBindingsForScopes(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes, PublishAttributes publishAttributes) {
    return republish(publisher, anyScope(scopes,
        ScopeConditions::getAncestorAndDescendantScopesCondition), publishAttributes);
  }

  /**
   * Publishes again the published live bindings of the scopes and what is inside them.
   */
  public int republishDescendantRoleBindingsForScope(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes, PublishAttributes publishAttributes) {
    return republish(publisher,
        anyScope(scopes, ScopeConditions::getDescendantScopesCondition), publishAttributes);
  }

  /**
   * Publishes again the published live bindings at exactly the scopes.
   */
  public int republishExactRoleBindingsForScope(
      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
      Collection<Scope> scopes, PublishAttributes publishAttributes) {
    return republish(publisher, anyScope(scopes, ScopeConditions::getExactScopeCondition),
        publishAttributes);
  }

  /**
   * The published mark stays where it is: only bindings at or below it are sent again.
   */
  private int republish(Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
                        Condition scopes, PublishAttributes publishAttributes) {
    return dslContext.transactionResult(cfg -> {
      DSLContext dsl = cfg.dsl();
      lockPublishState(dsl);
      long published = maxPublishedRoleBindingLastChangeId(dsl);
      UpdatedRoleBindings updated = queryUpdatedRoleBindings(dsl, scopes
          .and(ROLE_BINDING.DELETED.isFalse()).and(ROLE_BINDING.LAST_CHANGE_ID.le(published)));
      updated.setPublishAttributes(publishAttributes);
      return publish(dsl, publisher, updated, published);
    });
  }

  /**
   * Reserves a message sequence id per binding, calls the publisher and records the publish as
   * covering role binding changes up to recordedChangeId.
   */
  private int publish(DSLContext dsl,
                      Function<UpdatedRoleBindings, ExtractorPublisherCount> publisher,
                      UpdatedRoleBindings updated, long recordedChangeId) {
    List<Long> sequenceIds = nextEventsKafkaMessageSequenceIds(dsl, updated.roleBindings.size());
    if (!sequenceIds.isEmpty()) {
      updated.lastMessageSequenceId = sequenceIds.get(sequenceIds.size() - 1);
    }
    ExtractorPublisherCount count = publisher.apply(updated);
    recordSuccessfulPublish(dsl, updated.lastMessageSequenceId, recordedChangeId,
        updated.publishAttributes);
    return count.publishedCount;
  }

  /**
   * Holds the publish lock until the transaction ends, waiting at most lockTimeoutMs for it.
   */
  private void lockPublishState(DSLContext dsl) {
    dsl.fetch("select set_config('lock_timeout', ?, true)", lockTimeoutMs + "ms");
    dsl.execute("lock table {0} in exclusive mode", ROLE_BINDING_PUBLISH);
  }

  /**
   * The change id of the newest recorded publish; -1 when nothing was ever published.
   */
  protected long maxPublishedRoleBindingLastChangeId(DSLContext dsl) {
    return dsl.select(DSL.coalesce(
            DSL.max(ROLE_BINDING_PUBLISH.ROLE_BINDING_LAST_CHANGE_ID), -1L))
        .from(ROLE_BINDING_PUBLISH).fetchOne().value1();
  }

  /**
   * The newest change id that the publish which wrote the message sequence id covered; -1 when no
   * publish wrote it.
   */
  public long roleBindingLastChangeIdForMessageSequenceId(long messageSequenceId) {
    return dslContext.select(DSL.coalesce(
            DSL.max(ROLE_BINDING_PUBLISH.ROLE_BINDING_LAST_CHANGE_ID), -1L))
        .from(ROLE_BINDING_PUBLISH)
        .where(ROLE_BINDING_PUBLISH.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID.eq(messageSequenceId))
        .fetchOne().value1();
  }

  /**
   * count new message sequence ids, ascending.
   */
  protected List<Long> nextEventsKafkaMessageSequenceIds(DSLContext dsl, int count) {
    return dsl.select(Sequences.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID_SEQ.nextval())
        .from(DSL.generateSeries(1, count)).fetch(0, Long.class).stream().sorted()
        .collect(Collectors.toList());
  }

  protected void recordSuccessfulPublish(DSLContext dsl, long maxEventsKafkaMessageSequenceId,
                                         long maxRoleBindingLastChangeId,
                                         PublishAttributes publishAttributes) {
    dsl.insertInto(ROLE_BINDING_PUBLISH)
        .set(ROLE_BINDING_PUBLISH.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID, maxEventsKafkaMessageSequenceId)
        .set(ROLE_BINDING_PUBLISH.ROLE_BINDING_LAST_CHANGE_ID, maxRoleBindingLastChangeId)
        .set(ROLE_BINDING_PUBLISH.PUBLISH_ATTRIBUTES, publishAttributes.name())
        .execute();
  }

  /**
   * The bindings with a row changed after the given change id; lastChangeId is the newest change
   * id returned, or the given one when nothing changed.
   */
  protected UpdatedRoleBindings recentlyUpdatedRoleBindings(DSLContext dsl,
                                                            long sinceLastChangeId) {
    UpdatedRoleBindings updated =
        queryUpdatedRoleBindings(dsl, ROLE_BINDING.LAST_CHANGE_ID.gt(sinceLastChangeId));
    updated.lastChangeId = Math.max(updated.lastChangeId, sinceLastChangeId);
    return updated;
  }

  /**
   * The (principal, role, scope) bindings that have a row matching the condition, each with its
   * whole live resource set and flagged deleted when nothing of it is live, ordered by the newest
   * change id among their rows.
   */
  protected UpdatedRoleBindings queryUpdatedRoleBindings(DSLContext dsl, Condition condition) {
    io.confluent.rbacdb.jooq.tables.RoleBinding rows = ROLE_BINDING.as("rows");
    Condition sameBinding = rows.USER_ID.eq(ROLE_BINDING.USER_ID)
        .and(rows.ROLE_NAME.eq(ROLE_BINDING.ROLE_NAME));
    for (Field<String> field : ScopeConditions.SCOPE_FIELDS) {
      sameBinding = sameBinding.and(rows.field(field).isNotDistinctFrom(field));
    }
    UpdatedRoleBindings updated = new UpdatedRoleBindings();
    byBinding(dsl.selectFrom(rows).where(DSL.exists(
        DSL.selectOne().from(ROLE_BINDING).where(condition.and(sameBinding)))).fetch())
        .values().stream()
        .sorted(Comparator.comparingLong(RbacOrmDbService::newestChangeId))
        .forEach(binding -> {
          updated.roleBindings.add(roleBinding(binding));
          updated.deleted.add(binding.stream().allMatch(RoleBindingRecord::getDeleted));
          updated.lastChangeId = Math.max(updated.lastChangeId, newestChangeId(binding));
        });
    return updated;
  }

  // Rows

  /**
   * The live row of the binding on the resource (null: on the whole scope), inserted when there
   * is none.
   */
  private static RoleBindingRecord addRow(DSLContext dsl, KafkaPrincipal caller,
                                          KafkaPrincipal principal, String role, Scope scope,
                                          ResourcePattern resource, String reason) {
    RoleBindingRecord live = dsl.selectFrom(ROLE_BINDING)
        .where(bindingCondition(principal, role, scope)).and(resourceCondition(resource))
        .and(ROLE_BINDING.DELETED.isFalse()).fetchAny();
    if (live != null) {
      return live;
    }
    RoleBindingRecord row = dsl.newRecord(ROLE_BINDING);
    // Generated data uses ids like rb-00001a; a UUID cannot collide with those.
    row.setId("rb-" + UUID.randomUUID());
    row.setUserId(principal.getName());
    row.setRoleName(role);
    ScopeConditions.scopeValues(scope).forEach(row::set);
    if (resource != null) {
      row.setResourceType(resource.resourceType().name());
      row.setResourceName(resource.name());
      row.setPatternType(resource.patternType().name());
    }
    row.setReason(reason);
    row.setCreatedBy(caller.getName());
    row.setModifiedBy(caller.getName());
    return dsl.insertInto(ROLE_BINDING).set(row).returning().fetchOne();
  }

  /**
   * Sets the deleted flag of the matching rows that do not have it yet, refreshing their reason,
   * modifier, modification time and change id; returns the changed rows.
   */
  private static List<RoleBindingRecord> setDeleted(DSLContext dsl, boolean deleted,
                                                    KafkaPrincipal caller, String reason,
                                                    Condition condition) {
    return dsl.update(ROLE_BINDING)
        .set(ROLE_BINDING.DELETED, deleted)
        .set(ROLE_BINDING.REASON, reason)
        .set(ROLE_BINDING.MODIFIED_BY, caller.getName())
        .set(ROLE_BINDING.MODIFIED, DSL.currentLocalDateTime())
        .set(ROLE_BINDING.LAST_CHANGE_ID, NEXT_CHANGE_ID)
        .where(condition).and(ROLE_BINDING.DELETED.eq(!deleted))
        .returning().fetch();
  }

  private Set<RoleBinding> liveRoleBindings(Condition condition) {
    return byBinding(dslContext.selectFrom(ROLE_BINDING)
        .where(condition).and(ROLE_BINDING.DELETED.isFalse()).fetch())
        .values().stream().map(RbacOrmDbService::roleBinding).collect(Collectors.toSet());
  }

  private static Condition anyScope(Collection<Scope> scopes,
                                    Function<Scope, Condition> scopeCondition) {
    return DSL.or(scopes.stream().map(scopeCondition).collect(Collectors.toList()));
  }

  private static Condition bindingCondition(KafkaPrincipal principal, String role, Scope scope) {
    return ROLE_BINDING.USER_ID.eq(principal.getName()).and(ROLE_BINDING.ROLE_NAME.eq(role))
        .and(ScopeConditions.getExactScopeCondition(scope));
  }

  private static Condition resourceCondition(ResourcePattern resource) {
    return resource == null ? ROLE_BINDING.RESOURCE_TYPE.isNull()
        : ROLE_BINDING.RESOURCE_TYPE.eq(resource.resourceType().name())
            .and(ROLE_BINDING.RESOURCE_NAME.eq(resource.name()))
            .and(ROLE_BINDING.PATTERN_TYPE.eq(resource.patternType().name()));
  }

  /**
   * Rows grouped by principal, role and scope, in the order they come.
   */
  private static Map<List<Object>, List<RoleBindingRecord>> byBinding(
      List<RoleBindingRecord> rows) {
    Map<List<Object>, List<RoleBindingRecord>> bindings = new LinkedHashMap<>();
    for (RoleBindingRecord row : rows) {
      bindings.computeIfAbsent(Arrays.asList(row.getUserId(), row.getRoleName(), scopeOf(row)),
          key -> new ArrayList<>()).add(row);
    }
    return bindings;
  }

  /**
   * The binding that rows of one principal, role and scope make, with their live resources.
   */
  private static RoleBinding roleBinding(List<RoleBindingRecord> rows) {
    RoleBindingRecord row = rows.get(0);
    return new RoleBinding(principalOf(row.getUserId()), row.getRoleName(), scopeOf(row),
        rows.stream().filter(r -> !r.getDeleted()).map(RbacOrmDbService::resourceOf)
            .filter(Objects::nonNull).collect(Collectors.toList()));
  }

  private static long newestChangeId(List<RoleBindingRecord> rows) {
    return rows.stream().mapToLong(RoleBindingRecord::getLastChangeId).max().orElse(-1);
  }

  private static CloudRoleBinding toCloudRoleBinding(RoleBindingRecord row) {
    return new CloudRoleBinding(row.getId(), row.getLastChangeId(), row.getDeleted(),
        principalOf(row.getUserId()), row.getRoleName(), scopeOf(row), resourceOf(row));
  }

  private static KafkaPrincipal principalOf(String userId) {
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, userId);
  }

  private static Scope scopeOf(Record row) {
    return CloudScope.getScope(row.get(ROLE_BINDING.ORGANIZATION_ID),
        row.get(ROLE_BINDING.ACCOUNT_ID), row.get(ROLE_BINDING.CLOUD_CLUSTER_ID),
        row.get(ROLE_BINDING.CLUSTER_TYPE), row.get(ROLE_BINDING.LOGICAL_CLUSTER_ID));
  }

  private static ResourcePattern resourceOf(RoleBindingRecord row) {
    return row.getResourceType() == null ? null : new ResourcePattern(row.getResourceType(),
        row.getResourceName(), PatternType.valueOf(row.getPatternType()));
  }
}
