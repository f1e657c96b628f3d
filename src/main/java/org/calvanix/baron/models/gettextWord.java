/*
 * Holds one catalog entry for MO: the byte lengths and file offsets of the original and translated
 * strings, read from the tables, and the decoded strings that are filled in afterwards.
 */
package org.calvanix.baron.models;

class gettextWord {
    public int OriginalLength;
    public int OriginalOffset;
    public int TranslationLength;
    public int TranslationOffset;

    public String Original;
    public String Translation;

    public String toString() {

        return "OriginalLength = "+this.OriginalLength+
                "; OriginalOffset = "+this.OriginalOffset+
                "; TranslationLength = "+this.TranslationLength+
                "; TranslationOffset = "+this.TranslationOffset+
                "; Original = "+this.Original+
                "; Translation = "+this.Translation+";";
    }

    private String cutNul(String text) {
        // Cuts the text at its first NUL character, e.g. "ab\0cd" gives "ab"; text without one is
        // returned as is.
        int position = text.indexOf(0);
        if (position >= 0) {
            return text.substring(0, position);
        }
        return text;
    }

}
