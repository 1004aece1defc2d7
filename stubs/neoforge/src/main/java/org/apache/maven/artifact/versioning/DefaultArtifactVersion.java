// Stand-in for Maven's DefaultArtifactVersion: a version string.
package org.apache.maven.artifact.versioning;

public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;

    public DefaultArtifactVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
