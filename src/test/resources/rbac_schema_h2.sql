-- The role-binding store for H2 in PostgreSQL mode. Tests run it on every new connection.
CREATE SCHEMA IF NOT EXISTS rbac;

-- Every add or removal of a binding takes a new last_change_id from this sequence.
CREATE SEQUENCE IF NOT EXISTS rbac.role_binding_last_change_id_seq;

-- Ids of the messages that publish the changes.
CREATE SEQUENCE IF NOT EXISTS rbac.events_kafka_message_sequence_id_seq;

-- One row a binding. A removal keeps the row, with deleted = true.
CREATE TABLE IF NOT EXISTS rbac.role_binding (
  principal varchar NOT NULL,
  role varchar NOT NULL,
  scope varchar NOT NULL,
  organization_id varchar,
  deleted boolean NOT NULL DEFAULT false,
  last_change_id bigint NOT NULL,
  changed_by varchar NOT NULL,
  reason varchar,
  PRIMARY KEY (principal, role, scope)
);

-- One row a successful publish.
CREATE TABLE IF NOT EXISTS rbac.publish_log (
  max_events_kafka_message_sequence_id bigint NOT NULL,
  max_role_binding_last_change_id bigint NOT NULL
);

INSERT INTO rbac.role_binding (principal, role, scope, last_change_id, changed_by, reason)
SELECT 'User:flowserviceadmin', 'CCloudRoleBindingAdmin', '',
    nextval('rbac.role_binding_last_change_id_seq'), 'User:flowserviceadmin', 'seed'
WHERE NOT EXISTS (SELECT 1 FROM rbac.role_binding WHERE principal = 'User:flowserviceadmin');

