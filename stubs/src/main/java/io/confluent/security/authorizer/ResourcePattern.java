// Stand-in for the authorizer library's ResourcePattern, which no registry serves.
package io.confluent.security.authorizer;

import org.apache.kafka.common.resource.PatternType;

public record ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
}
