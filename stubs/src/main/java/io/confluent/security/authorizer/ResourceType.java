// Stand-in for the authorizer library's ResourceType, which no registry serves.
package io.confluent.security.authorizer;

public record ResourceType(String name) {
}
