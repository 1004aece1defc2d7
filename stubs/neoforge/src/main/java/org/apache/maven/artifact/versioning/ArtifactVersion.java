// Stand-in for Maven's ArtifactVersion, as FML hands out mod versions.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
