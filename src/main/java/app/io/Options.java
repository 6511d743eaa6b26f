package app.io;

/** A set of byte strings as a trie, in the layout BufferUtilKt.selectPrefix walks. */
public final class Options {
    private final int[] trie;

    public Options(int[] trie) {
        this.trie = trie;
    }

    public int[] getTrie() {
        return trie;
    }
}
