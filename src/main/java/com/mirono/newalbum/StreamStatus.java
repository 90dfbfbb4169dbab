package com.mirono.newalbum;

/**
 * What a stream server says of its stream in its icy-* headers; a missing header is null.
 */
class StreamStatus {
    final String name;
    final String genre;
    final String bitrate;
    final String description;

    StreamStatus(String name, String genre, String bitrate, String description) {
        this.name = name;
        this.genre = genre;
        this.bitrate = bitrate;
        this.description = description;
    }

    /** The known headers, one a line: name, genre, bitrate in kbps, description. */
    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder();
        // Null and empty values are skipped, and no line is added for them. Bitrate "128" shows as
        // "128 kbps". With only genre and description set, the text is "genre\ndescription".
        for (String line : new String[] {name, genre, bitrate != null ? bitrate + " kbps" : null, description}) {
            if (line != null && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        return text.toString();
    }
}
