package merkletree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

public class MerkleTreeTest {
	private static final int SHARD = 4;

	private static byte[] data(int length) {
		byte[] data = new byte[length];
		for(int i = 0; i < length; i++) data[i] = (byte)i;
		return data;
	}

	private static byte[] hash(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for(byte[] part : parts) md.update(part);
		return md.digest();
	}

	private static byte[] shardDigest(byte[] data, int shard) throws Exception {
		// The last shard may be shorter than SHARD, so the end is clamped to the data length. For
		// 10 bytes, shard 2 covers bytes 8 and 9 only.
		return hash(Arrays.copyOfRange(data, shard * SHARD, Math.min(data.length, (shard + 1) * SHARD)));
	}

	private static String hex(byte[] digest) {
		StringBuilder str = new StringBuilder("[");
		for(int i = 0; i < digest.length; i++) {
			if(i > 0) str.append(",");
			str.append(String.format("%02X", digest[i]));
		}
		return str.append("]").toString();
	}

	private static MerkleTree tree(byte[] data) throws Exception {
		return MerkleTree.createTree(MessageDigest.getInstance("SHA-256"), SHARD, data);
	}

	private static HashSet<Integer> indexes(Integer... idx) {
		return new HashSet<Integer>(Arrays.asList(idx));
	}

	@Test
	public void buildsTreeFromShardsUpToRoot() throws Exception {
		byte[] data = data(10); // shards of 4, 4 and a partial 2
		byte[] s0 = shardDigest(data, 0), s1 = shardDigest(data, 1), s2 = shardDigest(data, 2);
		MerkleTree mt = tree(data);

		// A lone node is hashed by itself into its parent, not paired with a copy of itself, so s2
		// rises as hash(s2).
		assertArrayEquals(hash(hash(s0, s1), hash(s2)), mt.getRootHash());
		assertEquals(2, mt.getHeight());
		assertEquals(3, mt.getLeafCount());
		HashMap<Integer, TreeNode> leafs = mt.getLeafs();
		assertEquals(3, leafs.size());
		assertArrayEquals(s0, leafs.get(0).digest());
		assertArrayEquals(s1, leafs.get(1).digest());
		assertArrayEquals(s2, leafs.get(2).digest());

		// Null and empty data both give a tree of height 0 with no root hash.
		for(byte[] none : new byte[][] {null, new byte[0]}) {
			MerkleTree empty = tree(none);
			assertEquals(0, empty.getHeight());
			assertNull(empty.getRootHash());
		}
	}

	@Test
	public void equalPageIndexsOfIdenticalTreesStopAtLeafCount() throws Exception {
		MerkleTree mt = tree(data(5 * SHARD));
		// Five shards give indexes 0 to 4 and none past the leaf count.
		assertEquals(indexes(0, 1, 2, 3, 4), mt.getEqualPageIndexs(tree(data(5 * SHARD))));
		assertTrue(mt.getEqualPageIndexs(null).isEmpty());
	}

	@Test
	public void equalPageIndexsSkipChangedShardsInBothHalves() throws Exception {
		// 27 bytes give 7 shards with 3 bytes in the last. Byte 12 lies in shard 3 and byte 22 in
		// shard 5, so only those two indexes drop out.
		byte[] changed = data(7 * SHARD - 1); // height 3, partial last shard, lone last node
		changed[3 * SHARD] = 99;
		changed[5 * SHARD + 2] = 99;
		assertEquals(indexes(0, 1, 2, 4, 6), tree(data(7 * SHARD - 1)).getEqualPageIndexs(tree(changed)));
	}

	@Test
	public void toStringListsLevelSizesThenHeightsAndDigests() throws Exception {
		byte[] data = data(10);
		byte[] s0 = shardDigest(data, 0), s1 = shardDigest(data, 1), s2 = shardDigest(data, 2);
		byte[] n01 = hash(s0, s1);
		byte[] n2 = hash(s2);
		// Level sizes are listed from the root down (1, 2, 3), then each level's digests, each
		// tagged with its height.
		String expected = "\n1\n | \n2\n | \n3\n | \n\n"
			+ "2 : " + hex(hash(n01, n2)) + " \n"
			+ "1 : " + hex(n01) + " 1 : " + hex(n2) + " \n"
			+ "0 : " + hex(s0) + " 0 : " + hex(s1) + " 0 : " + hex(s2) + " \n";
		assertEquals(expected, tree(data).toString());
		tree(new byte[0]).prettyPrint(); // an empty tree prints nothing
	}
}
