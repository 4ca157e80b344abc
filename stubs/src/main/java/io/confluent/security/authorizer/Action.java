// Stand-in for the authorizer library's Action, which no registry serves.
package io.confluent.security.authorizer;

/** An operation on a resource within a scope. */
public record Action(Scope scope, ResourcePattern resourcePattern, Operation operation) {
}
