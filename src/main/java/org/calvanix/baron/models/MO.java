/*
 * Loads a GNU gettext .mo catalog, from a file path or a raw Android resource, into a map from
 * original to translated strings. Both constructors wrap the source in a BufferedInputStream and
 * call loadMO. loadMO checks the magic number, reads the header and the length/offset tables into
 * gettextWord entries, then rewinds to the start for each entry and skips to its offsets to read
 * the string bytes. The stream is closed at the end of loadMO, so a second call cannot reread it.
 * translate looks text up in the map and falls back to the input.
 */
package org.calvanix.baron.models;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MO {

    private List<gettextWord> words;
    private String magicNumber;
    private int fileFormatRevision;
    private int N;          // number of strings in the file
    private int O;          // offset of the original strings table
    private int T;          // offset of the translation strings table
    private int S;          // size of hashing table
    private int H;          // offset of hashing table
    private byte[] hashes;  // hashing table
    private HashMap<String, String> translations;

    private BufferedInputStream stream;

    public MO(String path) {

        File moFile;

        // A null path or a missing file returns before loadMO, leaving translations null, so
        // translate returns every text unchanged.
        if (null == path) {
            return;
        }

        moFile = new File(path);
        if (!moFile.exists()) {
            return;
        }

        try {
            this.stream = new BufferedInputStream(new FileInputStream(moFile));

        } catch (Exception e) {
            return;

        } finally {
            // Runs even when opening failed; with a null stream loadMO's first call throws, is
            // caught, and it returns false with translations still null.
            this.loadMO();
        }
    }

    public MO(Context context, int resourceId ) {
        InputStream resource = context.getResources().openRawResource(resourceId);
        this.stream = new BufferedInputStream(resource);
        this.loadMO();
    }

    public boolean loadMO() {

        byte[] bytes;

        try {

            // Marks byte 0 with an unbounded limit, so every reset below returns to the file
            // start; the buffer grows to keep everything read since the mark.
            stream.mark(Integer.MAX_VALUE);

            // The header fields are 4 bytes each; the original-string table is then read right
            // after the header, and the translation table right after that.
            this.magicNumber = loadHEX(stream, 4);
            if (!this.magicNumber.toLowerCase().equals("950412de")) return false;
            this.fileFormatRevision = loadInt32(stream);
            this.N = loadInt32(stream);
            this.O = loadInt32(stream);
            this.T = loadInt32(stream);
            this.S = loadInt32(stream);
            this.H = loadInt32(stream);

            this.words = new ArrayList<gettextWord>();
            for (int i = 0; i < this.N; i++) {
                gettextWord word = new gettextWord();
                word.OriginalLength = loadInt32(stream);
                word.OriginalOffset = loadInt32(stream);

                this.words.add(word);
            }

            for (int i = 0; i < this.N; i++) {
                gettextWord word = this.words.get(i);
                word.TranslationLength = loadInt32(stream);
                word.TranslationOffset = loadInt32(stream);
            }

            this.hashes = loadBytes(stream, this.S);

            for (int i = 0; i < this.N; i++) {
                gettextWord word = this.words.get(i);

                // Offsets count from the file start, so the stream is rewound to the mark before
                // skipping to each one.
                stream.reset();
                // skip() may stop at the end of what is buffered, so it is repeated until the end of the file.
                for (long left = word.OriginalOffset, skipped = 1; left > 0 && skipped > 0; left -= skipped) skipped = stream.skip(left);
                bytes = loadChars(stream, word.OriginalLength);
                // Lengths exclude the terminating NUL, so only the string's own bytes are decoded,
                // as UTF-8.
                word.Original = new String(bytes, "UTF8");

                stream.reset();
                for (long left = word.TranslationOffset, skipped = 1; left > 0 && skipped > 0; left -= skipped) skipped = stream.skip(left);
                bytes = loadChars(stream, word.TranslationLength);
                word.Translation = new String(bytes, "UTF8");
            }

            // If two entries share an original, the later translation overwrites the earlier one.
            this.translations = new HashMap<String, String>();
            for (int i = 0; i < this.N; i++) {
                this.translations.put(this.words.get(i).Original, this.words.get(i).Translation);
            }

        } catch (Exception e){
            return false;
        } finally {
            try { stream.close(); } catch (Exception e) {}
        }

        return true;
    }

    private String loadHEX(BufferedInputStream stream, int length) {
        String result = "";

        // Each byte is prepended, so bytes arrive least significant first: the bytes 01 00 00 00
        // give "00000001".
        for(; length > 0; length--) {
            try {
                result = String.format("%02X",stream.read()) + result;
            } catch (Exception e) {
                return null;
            }
        }
        return result;
    }

    private int loadInt32(BufferedInputStream stream) {
        // Parses 8 hex digits; values from 80000000 up exceed int range and throw
        // NumberFormatException, which loadMO catches and turns into false.
        return Integer.parseInt(this.loadHEX(stream, 4), 16);
    }

    private byte[] loadBytes(BufferedInputStream stream, int length) {

        byte[] result = new byte[length];
        try {
            stream.read(result, 0, length);
        } catch ( IOException e ) {
            return null;
        }
        return result;
    }

    private byte[] loadChars(BufferedInputStream stream, int length) {

        byte[] result = new byte[length];

        // At end of stream read returns -1, which the cast turns into byte 0xFF.
        for (int i = 0; i < length; i++) {
            try {
                result[i] = (byte) stream.read();    // FIXME - strudz kodovu stranu, zvaz pouzit Bufered Reader
            } catch (IOException e) {
                return null;
            }
        }
        return result;
    }

    public String translate(String text) {
        // Returns the text unchanged when loading failed or never ran, and when the text has no
        // entry.
        if (this.translations == null || !this.translations.containsKey(text)) {
            return text;
        }
        return this.translations.get(text);
    }
}
