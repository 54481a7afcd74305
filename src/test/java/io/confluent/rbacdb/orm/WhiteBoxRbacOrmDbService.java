/*
 * Test subclass that gives tests direct access to the inherited database helpers. Each public
 * method gets a DSLContext from getDSLContext and passes it to the parent overload of the same
 * name, so a test can drive publish bookkeeping, read change ids and inspect raw role binding rows
 * without going through the service's normal callers.
 */
package io.confluent.rbacdb.orm;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.rbacdb.jooq.Tables;
import io.confluent.security.rbac.RbacRoles;

import java.util.List;

import javax.management.MalformedObjectNameException;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Result;

public class WhiteBoxRbacOrmDbService extends RbacOrmDbService {
  public WhiteBoxRbacOrmDbService(String dbUrl, String userName, String password, boolean skipHealthcheck,
                                  int connectionPoolSize) throws MalformedObjectNameException {
    // Loads the default role policy with the flag set to true and hands it to the parent, along
    // with the connection settings.
    super(RbacRoles.loadDefaultPolicy(true), dbUrl, userName, password, skipHealthcheck, connectionPoolSize);
  }

  public WhiteBoxRbacOrmDbService(String dbUrl, String userName, String password, boolean skipHealthcheck,
                                  int connectionPoolSize, int lockTimeout) throws MalformedObjectNameException {
    // Passes no role policy and adds a lock timeout, leaving policy choice to the parent's
    // six-argument constructor.
    super(dbUrl, userName, password, skipHealthcheck, connectionPoolSize, lockTimeout);
  }

  @VisibleForTesting
  public long maxPublishedRoleBindingLastChangeId() {
    DSLContext dsl = getDSLContext();
    return maxPublishedRoleBindingLastChangeId(dsl);
  }

  @VisibleForTesting
  public List<Long> nextEventsKafkaMessageSequenceIds(int count) {
    DSLContext dsl = getDSLContext();
    return nextEventsKafkaMessageSequenceIds(dsl, count);
  }

  @VisibleForTesting
  public void recordSuccessfulPublish(long maxEventsKafkaMessageSequenceId,
                                      long maxRoleBindingLastChangeId, PublishAttributes publishAttributes) {
    DSLContext dsl = getDSLContext();
    recordSuccessfulPublish(dsl, maxEventsKafkaMessageSequenceId, maxRoleBindingLastChangeId, publishAttributes);
  }

  @VisibleForTesting
  public UpdatedRoleBindings recentlyUpdatedRoleBindings(long sinceLastChangeId) {
    DSLContext dsl = getDSLContext();
    return recentlyUpdatedRoleBindings(dsl, sinceLastChangeId);
  }

  @VisibleForTesting
  public UpdatedRoleBindings fetchRoleBindings(String orgId, long endLastChangeId) {
    // BETWEEN is inclusive at both ends, so endLastChangeId 5 selects this organization's rows
    // with change ids 0 through 5, a full snapshot up to that point.
    Condition whereCondition = Tables.ROLE_BINDING.ORGANIZATION_ID.equal(orgId)
            .and(Tables.ROLE_BINDING.LAST_CHANGE_ID.between(0L, endLastChangeId));
    DSLContext dsl = getDSLContext();
    UpdatedRoleBindings updatedRoleBindings = queryUpdatedRoleBindings(dsl, whereCondition);
    // The result is labelled MANUAL, replacing whatever publish attributes
    // queryUpdatedRoleBindings set.
    updatedRoleBindings.setPublishAttributes(PublishAttributes.MANUAL);
    return updatedRoleBindings;
  }

  @VisibleForTesting
  public Result<Record> allRoleBindingRecords() {
    DSLContext dsl = getDSLContext();
    // No filter is applied, so deleted rows are returned too; rows are ordered by modification
    // time, then by the deleted flag.
    return dsl.select().from(Tables.ROLE_BINDING)
            .orderBy(Tables.ROLE_BINDING.MODIFIED, Tables.ROLE_BINDING.DELETED).fetch();
  }

  @Override
  public DSLContext getDSLContext() {
    // Declared public here and simply returns the parent's context, which every helper above uses.
    return super.getDSLContext();
  }

}
