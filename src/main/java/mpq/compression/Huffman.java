/*
 * Decodes one adaptively Huffman-coded buffer. decode reads the type byte, and build turns that
 * type's weights into leaves and parents in list. Each symbol is then found by walking from
 * list[0], the root, taking one bit per step through bits. An escape grows the tree with addLeaf,
 * and increment raises weights up the parent chain, using swap to keep list sorted heaviest first.
 * list, place, count and leaves are shared state, and every change must keep each node's place
 * equal to its index in list; the bit reader keeps unread bits between calls, so all reads follow
 * stream order.
 */
package mpq.compression;

import mpq.MPQException;

/**
 * Decodes the adaptive Huffman coding of sectors (mask 0x01), which wraps ADPCM in sound files.
 * The data starts with a type byte that picks the starting weights; then a stream read from the
 * low bit of each byte walks a tree from the root, 0 to the low child and 1 to the high one, to a
 * byte, the end code or the escape code, which is followed by a byte that has no leaf yet. Every
 * node stands in one list, the heaviest first, with the two children of a node side by side, the
 * low one behind. Type 0 weighs each byte it decodes; every type weighs the bytes that escapes add.
 */
public final class Huffman
{
    /**
     * The starting weights of each type: two hex digits for each byte value from 0 on; the bytes
     * past the end and those of weight 0 start with no leaf.
     */
    private static final String[] WEIGHTS = {
            "0a0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
                    + "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
                    + "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
                    + "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
                    + "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
                    + "00000000000000000000000000000002",
            "5416160d0c08060506050603040403050e0b141313090b0605040302030202020d070906060403020403030303030202"
                    + "090604040404030203020202020302040803040709050303030302020203020203020202020202020201010102010202"
                    + "060a0808060704030404020204020303040307070906040303020102020202020a020203020201010202020603050203"
                    + "0201010101010101010101020301010102010101010101020404040709080c0201010101010101010101010102010103"
                    + "040102040501010101010101020101010401010101010201010101010101010102010101010101010301010101010101"
                    + "0201010101010102020101020202064b",
            "0000000000000000000327000023000000000000000000000000000000000000ff0101010101010102020101060e1004"
                    + "060805040403030202030301010201010104020402020201010401010203030203010306040101010101010201020101"
                    + "0129071612400a0a112501031710262a100123232f10060702090101010101",
            "ff0b07050b020202060202010402010309010101030401010201010102010101050101010d0101010101010101010101"
                    + "020101030101010101010102010101010a04020106030201010101010301010105020304030303020101010201020303"
                    + "01030101020501010403050103010303020104030a06010101010101010101010202010a020501010207021701050101"
                    + "0e0101010101010101010101010101010101010101010101010101010101010101010101010101010101010101010101"
                    + "060201040501010201010101020101010101010101010101010101010101010101010101010101010701010201010101"
                    + "02010101010101010201010101010111",
            "fffb989a848563643e3e222213131817",
            "fff19d9e9a9b9a9793938c8e868880827c7c7273696b5f6055564a4b404137372f2f272721211b1c1717131310100d0d"
                    + "0b0b0909080807070605050404041918",
            "c3cbf541ff7bf72100000000000000000000000000000000000000000000000000000000000000000000000000000000"
                    + "00000000000000000000000000000000bfccf240fd7cf722000000000000000000000000000000000000000000000000"
                    + "00000000000000000000000000000000000000000000000000000000000000007a46",
            "c3d9ef3df97ce91efdabf12cfc5bfe170000000000000000000000000000000000000000000000000000000000000000"
                    + "00000000000000000000000000000000bdd9ec3df57de81dfbaef02cfb5cff1800000000000000000000000000000000"
                    + "0000000000000000000000000000000000000000000000000000000000000000706c",
            "bac5da33e36dd818e594da23df4ad110eeafe42cea5ade15f487e921f643fc1200000000000000000000000000000000"
                    + "00000000000000000000000000000000b0c7d833e36bd618e795d823db49d011e9b2e22be85cdd15f187e720f744ff13"
                    + "00000000000000000000000000000000000000000000000000000000000000005f9e" };
    private static final int END = 0x100;
    private static final int ESCAPE = 0x101;
    /**
     * 515 slots hold a full tree: 258 leaves for the 256 byte values and the two codes, plus 257
     * parents.
     */
    private static final int NODES = 515;

    /** The list, the heaviest node first; each node knows its place in it. */
    private final Node[] list = new Node[NODES];
    private int count;
    /**
     * Only place updates this, and only build calls place, so it tracks the heaviest node placed
     * while building.
     */
    private int maxWeight;
    /**
     * Indexed by symbol; a later leaf for the same symbol replaces the entry.
     */
    private final Node[] leaves = new Node[ESCAPE + 1];

    private final byte[] in;
    private int offset;
    /**
     * Bits not yet used, lowest first; bitCount says how many of them are valid.
     */
    private int bitBuffer;
    private int bitCount;

    private static final class Node
    {
        int weight;
        final int symbol;
        /**
         * Index of this node in list, kept in step by insert and swap.
         */
        int place;
        Node parent;
        Node low;
        Node high;

        Node(int weight, int symbol)
        {
            this.weight = weight;
            this.symbol = symbol;
        }
    }

    private Huffman(byte[] in)
    {
        this.in = in;
    }

    /**
     * Decodes {@code in} into at most {@code size} bytes; the data ends at its end code or when
     * {@code size} bytes are out.
     *
     * @return the decoded bytes
     */
    public static byte[] decode(byte[] in, int size) throws MPQException
    {
        Huffman stream = new Huffman(in);
        // The type byte comes through the same bit reader, so the tree bits start with the next
        // byte.
        int type = stream.bits(8);
        // Only the low four bits choose the weights, and 9 to 15 have no table.
        if ((type & 0x0F) > 8) throw new MPQException("unknown Huffman type " + type);
        stream.build(WEIGHTS[type & 0x0F]);
        byte[] out = new byte[size];
        int next = 0;
        while (next < size)
        {
            // The root weighs the sum of all leaves, so it stays at the front of list.
            Node node = stream.list[0];
            // Only parents have children, so the walk stops at a leaf.
            while (node.low != null)
                node = stream.bits(1) == 0 ? node.low : node.high;
            // END stops early, and the result is then shorter than size.
            if (node.symbol == END) break;
            if (node.symbol == ESCAPE)
            {
                int value = stream.bits(8);
                // The new leaf starts at weight 0; the two increments give it 2 and add 2 to every
                // node above it, reordering list as they go.
                Node added = stream.addLeaf(value);
                stream.increment(added);
                stream.increment(added);
                out[next++] = (byte) value;
            }
            else
            {
                out[next++] = (byte) node.symbol;
                // Compares the whole type byte, so a type such as 0x10, which uses the same
                // weights, never adapts.
                if (type == 0) stream.increment(node);
            }
        }
        // Trims only when decoding stopped at END before size bytes.
        return next == size ? out : java.util.Arrays.copyOf(out, next);
    }

    /** The starting tree: the weighed bytes, the end and escape codes, then a parent to each pair from the back. */
    private void build(String weights)
    {
        // Zero weights get no leaf, so those bytes can only arrive through the escape code.
        for (int value = 0; value < weights.length() / 2; value++)
        {
            int weight = Integer.parseInt(weights.substring(value * 2, value * 2 + 2), 16);
            if (weight != 0) place(leaf(weight, value));
        }
        // The two codes go at the back with weight 1; every parsed weight is at least 1, so the
        // list stays sorted.
        insert(leaf(1, END), count);
        insert(leaf(1, ESCAPE), count);
        // Pairs nodes from the back: the last two become siblings, their parent is placed by
        // weight, and the node just before the higher sibling becomes the next low one. With A at
        // 3, B at 2 and the two codes at 1, the codes pair into a 2 placed behind B. B and that 2
        // then pair into a 4 that goes to the front, and A and the 4 pair into the root of 7.
        for (Node low = list[count - 1]; low.place > 0; )
        {
            Node high = list[low.place - 1];
            Node parent = new Node(low.weight + high.weight, -1);
            parent.low = low;
            parent.high = high;
            low.parent = parent;
            high.parent = parent;
            // The parent weighs at least as much as its higher child, so it lands in front of
            // both, and insert shifts the children's places back by one.
            place(parent);
            // Stops when the higher child is the first node; the loop condition stops when the
            // next low one is.
            if (high.place == 0) break;
            low = list[high.place - 1];
        }
    }

    private Node leaf(int weight, int symbol)
    {
        Node leaf = new Node(weight, symbol);
        leaves[symbol] = leaf;
        return leaf;
    }

    /** Puts a node in front when it weighs the most so far, else behind the last node at least as heavy. */
    private void place(Node node)
    {
        // Ties with the heaviest so far also go to the front.
        if (node.weight >= maxWeight)
        {
            maxWeight = node.weight;
            insert(node, 0);
            return;
        }
        int at = count;
        // Walks forward from the back past lighter nodes; the node at the front weighs at least
        // maxWeight, so the scan stops before index 0.
        while (list[at - 1].weight < node.weight)
            at--;
        insert(node, at);
    }

    private void insert(Node node, int at)
    {
        // Moves the tail back one slot, and count++ inside the length argument makes count cover
        // the new node; only the places from at onward changed, so only those are renumbered.
        System.arraycopy(list, at, list, at + 1, count++ - at);
        list[at] = node;
        for (int i = at; i < count; i++)
            list[i].place = i;
    }

    /** Splits the lightest leaf into itself, the high child, and a leaf of weight 0 for {@code value}, the low one. */
    private Node addLeaf(int value)
    {
        // The last node is the lightest; it keeps its weight and becomes the parent of its old
        // symbol and the new one.
        Node split = list[count - 1];
        // The copy takes over the old symbol in leaves; split keeps its symbol field, but the walk
        // ignores it once it has children.
        Node high = leaf(split.weight, split.symbol);
        Node low = leaf(0, value);
        split.high = high;
        split.low = low;
        high.parent = split;
        low.parent = split;
        // Adding high and then low at the back keeps the low sibling behind the high one, with the
        // 0-weight leaf last.
        insert(high, count);
        insert(low, count);
        return low;
    }

    /** Adds one to the weight of a node and its parents; each swaps with the first node of its old weight. */
    private void increment(Node node)
    {
        // node.parent is read after any swap, so the climb follows the parent the node has in its
        // new place.
        for (; node != null; node = node.parent)
        {
            node.weight++;
            // After weight++, the nodes ahead that are now lighter are exactly those of the old
            // weight, so the scan lands on the first of them, and swapping there keeps list
            // sorted. For weights 5, 4, 4, 4 with the last raised to 5, it swaps with the first 4,
            // giving 5, 5, 4, 4.
            int at = node.place;
            while (at > 0 && list[at - 1].weight < node.weight)
                at--;
            if (at != node.place) swap(node, list[at]);
        }
    }

    private void swap(Node node, Node other)
    {
        int place = node.place;
        list[place] = other;
        list[other.place] = node;
        node.place = other.place;
        other.place = place;
        Node parent = node.parent;
        Node otherParent = other.parent;
        // Siblings trade low and high instead of parents: parent.low first takes the old high,
        // then high takes whichever of the two that is not.
        if (parent == otherParent)
        {
            parent.low = parent.high;
            parent.high = parent.low == node ? other : node;
            return;
        }
        if (parent.low == node) parent.low = other;
        else parent.high = other;
        if (otherParent.low == other) otherParent.low = node;
        else otherParent.high = node;
        node.parent = otherParent;
        other.parent = parent;
    }

    private int bits(int need) throws MPQException
    {
        while (bitCount < need)
        {
            // Running out in the middle of a code throws rather than padding with zeros.
            if (offset == in.length) throw new MPQException("Huffman data ended early");
            // New bytes go above the bits already held, so bits come out lowest first: the byte
            // 0x06 yields 0, 1, 1 and then zeros.
            bitBuffer |= (in[offset++] & 0xFF) << bitCount;
            bitCount += 8;
        }
        // need is 1 or 8 in this class, so the mask fits easily in an int.
        int value = bitBuffer & ((1 << need) - 1);
        bitBuffer >>>= need;
        bitCount -= need;
        return value;
    }
}
