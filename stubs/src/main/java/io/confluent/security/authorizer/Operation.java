// Stand-in for the authorizer library's Operation, which no registry serves.
package io.confluent.security.authorizer;

public record Operation(String name) {
}
