package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A {@link java.util.LinkedHashMap} analog which has 2 features:
 * <ul>
 * <li>It allows to iterate over entries in insertion order.
 * <li>This iterator allows entries to be removed during map iteration.
 * </ul>
 * <p>
 * This map is internally represented as a doubly linked list.
 */
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    public Node<K, V> head;
    public Node<K, V> tail;
    /**
     * Weak keys let discarded iterators drop out of this map without explicit deregistration.
     */
    @SuppressWarnings("WeakerAccess") /* synthetic access */
    public WeakHashMap<NodeListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    public int size = 0;

    /**
     * Linear scan from head, so lookup is O(n); the first node with an equal key wins.
     */
    protected Node<K, V> findNode(K key) {
        for (Node<K, V> n = head; n != null; n = n.next) {
            if (n.key.equals(key)) {
                return n;
            }
        }
        return null;
    }

    /**
     * If the specified key is not already associated with a value, associates it with the given
     * value.
     *
     * @param key   key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the value already associated with the specified key, or {@code null}
     * if there was no mapping for the key and the new one was added.
     */
    public V putIfAbsent(K key, V value) {
        Node<K, V> v = findNode(key);
        if (v != null) {
            return v.value;
        }
        // The key was absent, so the new entry goes at the tail to keep insertion order.
        appendNode(key, value);
        return null;
    }

    /**
     * An empty list has a null tail; the first node then becomes both head and tail.
     */
    protected final Node<K, V> appendNode(K key, V v) {
        Node<K, V> newNode = new Node<>(key, v);
        size++;
        if (tail == null) {
            head = newNode;
            tail = head;
        } else {
            tail.next = newNode;
            newNode.prev = tail;
            tail = newNode;
        }
        return newNode;
    }

    /**
     * Removes the mapping of the specified key from this map if present.
     *
     * @param key key whose mapping is to be removed from the map
     * @return the previous value associated with the specified key, or
     * {@code null} if there was no mapping for the key.
     */
    public V remove(K key) {
        Node<K, V> toRemove = findNode(key);
        if (toRemove == null) {
            return null;
        }
        // Iterators are notified before unlinking, because they read prev and next of the node
        // being removed.
        size--;
        if (!iterators.isEmpty()) {
            for (NodeListener<K, V> iter : iterators.keySet()) {
                iter.onNodeRemoved(toRemove);
            }
        }

        // A missing predecessor means the node was head; a missing successor means it was tail.
        if (toRemove.prev != null) {
            toRemove.prev.next = toRemove.next;
        } else {
            head = toRemove.next;
        }

        if (toRemove.next != null) {
            toRemove.next.prev = toRemove.prev;
        } else {
            tail = toRemove.prev;
        }

        // Links are cleared only after the listeners have moved off this node.
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap map = (SafeIterableMap) obj;
        // Maps of different size are unequal without walking them; otherwise entries are compared
        // pairwise in insertion order.
        if (size != map.size) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null)
                    || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        // Both sides must be exhausted together, or one map has extra entries.
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // The iterator is bounded by the tail at creation, so entries appended later are not
        // visited.
        ForwardIterator iterator = new ForwardIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Unlike iterator(), this one follows entries appended after it was created.
     */
    public final SafeIterableMap<K, V>.ResumableIterator newIterator() {
        ResumableIterator resumeAt = new ResumableIterator();
        iterators.put(resumeAt, false);
        return resumeAt;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    static final class ForwardIterator<K, V> extends LinkedIterator<K, V> {
        ForwardIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        final Node<K, V> nextOf(Node<K, V> node) {
            return node.next;
        }

        @Override
        final Node<K, V> prevOf(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * Walks from start toward head by swapping the roles of next and prev.
     */
    public static final class BackwardIterator<K, V> extends LinkedIterator<K, V> {
        public BackwardIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        final Node<K, V> nextOf(Node<K, V> node) {
            return node.prev;
        }

        @Override
        final Node<K, V> prevOf(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Entries are immutable once created; setValue always throws.
     */
    public static final class Node<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;
        public Node<K, V> prev;
        Node<K, V> next;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public final K getKey() {
            return key;
        }

        @Override
        public final V getValue() {
            return value;
        }

        @Override
        public final V setValue(V value) {
            throw new UnsupportedOperationException(
                    "An entry modification is not supported");
        }

        @Override
        public final String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Notified before a node is unlinked from the map.
     */
    interface NodeListener<K, V> {
        void onNodeRemoved(Node<K, V> remove);
    }

    /**
     * Iterator that continues from its current node, so entries added after it was created are
     * still visited and removals of the current node are tolerated.
     */
    public final class ResumableIterator implements NodeListener<K, V>, Iterator {
        private Node<K, V> current;
        /**
         * True means iteration has not yet begun, or its position was removed with no predecessor;
         * the next call restarts at head.
         */
        private boolean started = true;

        private ResumableIterator() {
        }

        @Override
        public final void onNodeRemoved(Node<K, V> remove) {
            // If the current node is removed, step back to its predecessor
            if (remove == current) {
                // Stepping back means the following next() returns the removed node's successor,
                // so nothing is skipped.
                current = current.prev;
                started = current == null;
            }
        }

        @Override
        public final boolean hasNext() {
            return started ? head != null : current != null && current.next != null;
        }

        @Override
        public final Object next() {
            if (started) {
                current = head;
                started = false;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }
    }

    /**
     * Iterates from nextNode up to the end node captured at creation, and adjusts both ends as
     * nodes are removed.
     */
    abstract static class LinkedIterator<K, V> implements NodeListener<K, V>, Iterator {
        Node<K, V> last;
        Node<K, V> nextNode;

        LinkedIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            this.last = expectedEnd;
            this.nextNode = start;
        }

        private Node<K, V> computeNext() {
            // Reaching the end node, or a cleared end, stops iteration.
            return nextNode == last || last == null ? null : nextOf(nextNode);
        }

        @Override
        public final void onNodeRemoved(Node<K, V> node) {
            // The removed node is both the only remaining position and the end, so iteration ends.
            if(last == node && node == nextNode) {
                nextNode = last = null;
            }

            // The end moves before nextNode is recomputed, so computeNext compares against the
            // updated end.
            if(last == node) {
                last = prevOf(last);
            }

            if (nextNode == node) {
                nextNode = computeNext();
            }
        }

        abstract Node<K, V> nextOf(Node<K, V> node);

        abstract Node<K, V> prevOf(Node<K, V> node);

        @Override
        public boolean hasNext() {
            return this.nextNode != null;
        }

        @Override
        public Object next() {
            Node<K, V> result = nextNode;
            nextNode = computeNext();
            return result;
        }
    }
}
