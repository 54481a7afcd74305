-- RBAC role bindings, their change ids and the bookkeeping of their publishes.
-- Run as a database admin; the service logs in as cc_rbac_api.

CREATE SCHEMA rbac;

-- Every insert and every change to a role binding takes the next value.
CREATE SEQUENCE rbac.role_binding_last_change_id_seq;

-- Sequence ids of the messages that publishes write to the events topic.
CREATE SEQUENCE rbac.events_kafka_message_sequence_id_seq;

-- One row per (principal, role, scope, resource). Removal only marks a row deleted; adding the
-- binding again inserts a new row. A null scope column means the scope stops above that level.
CREATE TABLE rbac.role_binding (
  id varchar PRIMARY KEY,
  user_id varchar NOT NULL,
  role_name varchar NOT NULL,
  organization_id varchar,
  account_id varchar,
  cloud_cluster_id varchar,
  cluster_type varchar,
  logical_cluster_id varchar,
  resource_type varchar,
  resource_name varchar,
  pattern_type varchar,
  deleted boolean NOT NULL DEFAULT false,
  reason varchar,
  created_by varchar NOT NULL,
  modified_by varchar NOT NULL,
  created timestamp NOT NULL DEFAULT now(),
  modified timestamp NOT NULL DEFAULT now(),
  last_change_id bigint NOT NULL DEFAULT nextval('rbac.role_binding_last_change_id_seq')
);

CREATE INDEX role_binding_user_id ON rbac.role_binding (user_id);
CREATE INDEX role_binding_organization_id ON rbac.role_binding (organization_id);
CREATE INDEX role_binding_last_change_id ON rbac.role_binding (last_change_id);

-- One row per successful publish: the last message sequence id written and the newest role
-- binding change id it covered. Publishes lock this table while they run.
CREATE TABLE rbac.role_binding_publish (
  events_kafka_message_sequence_id bigint NOT NULL,
  role_binding_last_change_id bigint NOT NULL,
  publish_attributes varchar NOT NULL,
  published timestamp NOT NULL DEFAULT now()
);

-- [jooq ignore start]
CREATE ROLE cc_rbac_api LOGIN;
GRANT USAGE ON SCHEMA rbac TO cc_rbac_api;
GRANT SELECT, INSERT, UPDATE ON ALL TABLES IN SCHEMA rbac TO cc_rbac_api;
GRANT USAGE, SELECT ON ALL SEQUENCES IN SCHEMA rbac TO cc_rbac_api;
-- [jooq ignore stop]

INSERT INTO rbac.role_binding (id, user_id, role_name, created_by, modified_by) VALUES
  ('rb-flowserviceadmin-1', 'flowserviceadmin', 'CCloudRoleBindingAdmin', 'flowserviceadmin', 'flowserviceadmin'),
  ('rb-flowserviceadmin-2', 'flowserviceadmin', 'CCloudTopicRoleBindingAdmin', 'flowserviceadmin', 'flowserviceadmin'),
  ('rb-flowserviceadmin-3', 'flowserviceadmin', 'CCloudGroupRoleBindingAdmin', 'flowserviceadmin', 'flowserviceadmin'),
  ('rb-flowserviceadmin-4', 'flowserviceadmin', 'CCloudInternalRoleBindingAdmin', 'flowserviceadmin', 'flowserviceadmin'),
  ('rb-flowserviceadmin-5', 'flowserviceadmin', 'CCloudSubjectRoleBindingAdmin', 'flowserviceadmin', 'flowserviceadmin'),
  ('rb-flowserviceadmin-6', 'flowserviceadmin', 'CCloudIdentityProviderAdmin', 'flowserviceadmin', 'flowserviceadmin');
