/*
 * Builds two Merkle trees from nearly identical byte arrays, using one MD5 instance. It prints
 * both trees, then the height, the leaf count and the indexes that getEqualPageIndexs reports as
 * equal.
 */
package test;

import java.security.MessageDigest;
import java.util.HashSet;

import merkletree.MerkleTree;

public class MTTest {
	static final byte[] data = {
		0,	1,	2,	3,	4,	5,	6,	7,
		8,	9,	10, 11, 12,	13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23,
		32, 33, 34, 35, 36, 37, 38, 39,
		48, 49, 50, 51, 52, 53, 54, 55,
		64, 65, 66, 67, 68, 69, 70, 71,
		80, 81, 82, 83, 84, 85, 86, 87,
		96, 97, 98, 99, 100,101,102,103,
		104,105,
					112,113,
		112,113,114,115,116,117,118,119,
	};

	/**
	 * Holds the same 76 bytes as data except at index 38 (48 instead of 54) and index 56 (97
	 * instead of 96).
	 */
	static final byte[] data1 = {
		0,	1,	2,	3,	4,	5,	6,	7,
		8,	9,	10, 11, 12,	13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23,
		32, 33, 34, 35, 36, 37, 38, 39,
		48, 49, 50, 51, 52, 53, 48, 55,
		64, 65, 66, 67, 68, 69, 70, 71,
		80, 81, 82, 83, 84, 85, 86, 87,
		97, 97, 98, 99, 100,101,102,103,
		104,105,
					112,113,
		112,113,114,115,116,117,118,119,
	};
	public static void main(String[] args) throws Exception {
		MerkleTree mt[] = new MerkleTree[2];
		// One digest instance is shared by both trees, which are built one after the other.
		MessageDigest md = MessageDigest.getInstance("MD5");
		mt[0] = MerkleTree.createTree(md, 39, data);
		mt[1] = MerkleTree.createTree(md, 39, data1);

		System.out.println(mt[0].toString());
		System.out.println(mt[1].toString());
		HashSet<Integer> eqpages = mt[0].getEqualPageIndexs(mt[1]);
		System.out.println("TREE HEIGHT : "+mt[1].getHeight());
		System.out.println("SHARD COUNT : "+mt[1].getLeafCount());
		System.out.println("COMMON SHARDS : "+eqpages.size());
		System.out.println(eqpages);
		
		MerkleTree.executorService.shutdown();
	}
}
