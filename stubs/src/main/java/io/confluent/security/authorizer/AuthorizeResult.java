// Stand-in for the authorizer library's AuthorizeResult, which no registry serves.
package io.confluent.security.authorizer;

public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
