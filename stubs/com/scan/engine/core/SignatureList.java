// Stand-in for the app scan engine SDK (not served here): the local signature list, read once
// from the classpath resource /com/scan/engine/signatures.txt (format in that file's header).
package com.scan.engine.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class SignatureList {
    static final String RESOURCE = "/com/scan/engine/signatures.txt";

    static final class Entry {
        final String kind;
        final int score;
        final String name;
        final String category;

        Entry(String kind, int score, String name, String category) {
            this.kind = kind;
            this.score = score;
            this.name = name;
            this.category = category;
        }
    }

    private static SignatureList instance;

    /** key "kind:hash" (hash lower-case) -> entry. */
    private final Map<String, Entry> entries = new HashMap<>();
    /** package name -> lower-case SHA-1 of its genuine signer. */
    private final Map<String, String> legitSigners = new HashMap<>();

    static synchronized SignatureList get() {
        if (instance == null) {
            instance = new SignatureList();
            instance.load();
        }
        return instance;
    }

    private void load() {
        InputStream in = SignatureList.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+", 5);
                String kind = parts[0].toLowerCase(Locale.US);
                if ("legit".equals(kind) && parts.length >= 3) {
                    legitSigners.put(parts[1], parts[2].toLowerCase(Locale.US));
                } else if (parts.length >= 4) {
                    try {
                        entries.put(kind + ":" + parts[1].toLowerCase(Locale.US), new Entry(kind,
                                Integer.parseInt(parts[2]), parts[3], parts.length > 4 ? parts[4] : ""));
                    } catch (NumberFormatException e) {
                        // a line without a number score is skipped
                    }
                }
            }
        } catch (IOException e) {
            // what was read so far stays
        }
    }

    Entry find(String kind, String hash) {
        if (hash == null || hash.isEmpty()) {
            return null;
        }
        return entries.get(kind + ":" + hash.toLowerCase(Locale.US));
    }

    /** The genuine signer's SHA-1 for packageName, or null when the list names none. */
    String legitSigner(String packageName) {
        return legitSigners.get(packageName);
    }
}
