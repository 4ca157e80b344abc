// Stand-in for the authorizer library's Scope, which no registry serves.
package io.confluent.security.authorizer;

import java.util.ArrayList;
import java.util.List;

/** A scope is a path, such as organization=acme / environment=stg / cloud-cluster=1. */
public record Scope(List<String> path) {

  public static final Scope ROOT_SCOPE = new Scope(List.of());

  public Scope {
    path = List.copyOf(path);
  }

  /** Whether other is this scope or a scope below it. */
  public boolean containsScope(Scope other) {
    return other.path.size() >= path.size() && other.path.subList(0, path.size()).equals(path);
  }

  public static class Builder {
    private final List<String> path = new ArrayList<>();

    public Builder addPath(String element) {
      path.add(element);
      return this;
    }

    public Scope build() {
      return new Scope(path);
    }
  }
}
