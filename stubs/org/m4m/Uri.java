// Stand-in for the org.m4m media framework: the address of a media file.
package org.m4m;

public class Uri {

    private final String uri;

    public Uri(String uri) {
        this.uri = uri;
    }
}
