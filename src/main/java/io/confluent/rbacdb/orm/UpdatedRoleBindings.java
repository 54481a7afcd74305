package io.confluent.rbacdb.orm;

import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Role bindings to publish, each with its whole live resource set. deleted runs parallel to
 * roleBindings: true where nothing of that binding is live any more.
 */
public class UpdatedRoleBindings {
  public List<RoleBinding> roleBindings = new ArrayList<>();
  public List<Boolean> deleted = new ArrayList<>();
  /**
   * The newest role binding change id these bindings cover.
   */
  public long lastChangeId = -1;
  /**
   * The last events message sequence id reserved for these bindings; -1 when none is.
   */
  public long lastMessageSequenceId = -1;
  public PublishAttributes publishAttributes = PublishAttributes.PERIODIC;

  public void setPublishAttributes(PublishAttributes publishAttributes) {
    this.publishAttributes = publishAttributes;
  }
}
