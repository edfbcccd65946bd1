/*
 * Models one node of a hash tree. A leaf holds the digest of a byte range, and an inner node holds
 * the digest of its children's digests. Both constructors end with digest(), which resets the
 * caller's MessageDigest, so one instance can be reused node after node.
 */
package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;

public class TreeNode implements Serializable {
	private static final long serialVersionUID = -7352586471371389337L;
	private byte[] digest;
	public TreeNode left;
	public TreeNode right;
	private int height;
	public TreeNode(MessageDigest md, byte[] data, int offset, int len) {
		// If hashing throws, the diagnostics are printed and digest stays null.
		try{md.update(data, offset, len); digest = md.digest();} catch (Exception e) {e.printStackTrace(); System.out.println("DATA : "+data); System.out.println("DATA.length : "+data.length); System.out.println("OFFSET : "+offset); System.out.println("LEN : "+len); }
		right = null;
		left = null;
		height = 0;
	}
	public TreeNode(MessageDigest md, TreeNode left, TreeNode right) {
		if(left == null) {
			height = 0;
			digest = null;
		} else {
			// Height follows only the left child, so a lone left child still adds a level.
			height = left.height+1;
			md.update(left.digest);
			// A missing right child is skipped, so the digest then covers the left digest alone.
			if(right != null) md.update(right.digest);
			digest = md.digest();
		}
		this.left = left;
		this.right = right;
	}
	public int height() { return height;}
	public byte[] digest() { return digest;}
	public TreeNode leftTree() { return left;}
	public TreeNode rightTree() { return right;}
	public boolean isLeaf() { 
		if(left == null && right == null) return true;
		else return false;
	}
	private String toHexString(byte[] array) {
		final StringBuilder str = new StringBuilder();
		str.append("[");
		boolean isFirst = true;
		for (int idx = 0; idx < array.length; idx++) {
			final byte b = array[idx];
			if(isFirst) {
				isFirst = false;
			}else{
				str.append(",");
			}
		    final int hiVal = (b & 0xF0) >> 4;
		    final int loVal = b & 0x0F;
		    // Nibbles 10 to 15 get 7 more to skip the characters between '9' and 'A': 10 becomes
		    // '0'+17, which is 'A', so byte 0xAB prints as AB.
		    str.append((char)('0' + (hiVal + (hiVal / 10 * 7))));
		    str.append((char)('0' + (loVal + (loVal / 10 * 7))));
		}
		str.append("]");
		return str.toString();
	}
	
	@Override
	public String toString() {
		return toHexString(digest);
	}
}
