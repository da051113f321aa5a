/*
 * Trie node: children keyed by path segment, plus an insertion count.
 */
package belnodor.analysis;

import java.util.HashMap;
import java.util.Map;

/**
 * Trie Node
 *
 */
final class TrieNode {

    int count = 0;

    Map<String, TrieNode> children = new HashMap<String, TrieNode>();
}
